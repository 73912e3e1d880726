-- Example rows for the README's run (load after schema.sql; rows already there are kept):
--  * two PIN users, each its own prepaid client with a balance of 10 on rate plan 1:
--    PIN 5551001 (account 1, password pass1001) and PIN 5551002 (account 2, password pass1002);
--    a call from one PIN to the other is free (DB setting 30);
--  * a carrier (account 3, rate plan 2) reached by route 1 at the gateway 127.0.0.1:5100;
--  * rates for numbers starting with 1: 0.60 a minute for the PIN users, 0.30 for the carrier.
-- The caches copy a row only when its modification time is set. The PINs are in use (first use
-- time set) and do not expire (expiration time 0).
set @now = unix_timestamp() * 1000;
insert ignore into vbClient(clAccountID, clCustomerID, clPassword, clRatePlanID, clLastModificationTime) values
  (1, 'pin5551001', 'pass1001', 1, @now), (2, 'pin5551002', 'pass1002', 1, @now), (3, 'carrier', 'carrier3', 2, @now);
insert ignore into vbClientBalance(cbAccountID, cbBalance, cbLastModificationTime) values (1, 10, @now), (2, 10, @now), (3, 0, @now);
insert ignore into vbPin(pinAccountID, pinNO, pinFirstUseTime, pinLastModificationTime) values (1, '5551001', @now, @now), (2, '5551002', @now, @now);
insert ignore into vbRate(rateID, rateRatePlanID, rateDestCode, ratePerMin, rateLastModificationTime) values
  (1, 1, '1', 0.6, @now), (2, 2, '1', 0.3, @now);
insert ignore into vbRoute(rtID, rtclAccountID, rtPrefix, rtIP, rtPort, rtLastModificationTime) values (1, 3, '', '127.0.0.1', 5100, @now);
-- numbered settings: registrations and calls are challenged (setting 35 = 1); dialled numbers may
-- hold '*' (setting 93 = 0), so the short codes (*22 forward, *23 package, the IVR number ***)
-- reach their services
insert ignore into vbConfiguration(cfgKey, cfgValue, cfgLastModificationTime) values (35, '1', @now), (93, '0', @now);
