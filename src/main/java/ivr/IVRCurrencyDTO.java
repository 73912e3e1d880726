/*
 * Plain holder for one vbIVRCurrency row, filled by IVRCurrencyRepository.reload.
 */
package ivr;

public class IVRCurrencyDTO {

    public int currencyID;
    public String currencyName;
    public String currencyDescription;
    public String paperCurrencyName;
    public String coincurrencyName;
}
