/*
 * Implements RSA with BigInteger.modPow: it generates keys and encrypts data in blocks into a
 * length-prefixed byte layout. It decrypts that layout using the Chinese remainder theorem (CRT).
 * generateKey fills a ClientDTO with n, e, d, p, q and the CRT values, then writes the key row to
 * the database. The DTO-based decryptMessage reads the same fields and derives the CRT values
 * itself if they are absent. encryptMessage writes exactly the layout that both decryptMessage
 * variants parse, so the three must change together.
 */
package cryptography;

import client.ClientDTO;

import databasemanager.DatabaseManager;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Random;

import org.apache.log4j.Logger;

import presence.GroupChatDTO;

public class RSAUtilImplementation extends RSAUtil{
    static Logger logger = Logger.getLogger(RSAUtilImplementation.class);

    @Override
    public int encryptMessage(byte[] message, ClientDTO dto, byte[] encrptedMessage, int encryptionBit){
        // Plaintext bytes per block, chosen from the key size in bits: 256 gives 32, 512 gives 64
        // and 1024 gives 128. Any other value keeps the default of 128.
        int blockSize = 128;
        if (encryptionBit == 256) {
            blockSize = 32;
        }else if (encryptionBit == 512) {
            blockSize = 64;
        } else if (encryptionBit == 1024) {
            blockSize = 128;
        }
        byte temp[]=new byte[blockSize];
        // Ceiling division. For example, a 300-byte message with blockSize 128 gives (300+127)/128
        // = 3 blocks, and the last block holds 44 bytes. An empty message gives 0 blocks, and only
        // the 2-byte count is written.
        int size=(message.length+blockSize-1)/blockSize;//number of blocks to process
        int totalByteIndex=0;
        // Layout: a 2-byte big-endian block count, then a 2-byte length for each block, then the
        // encrypted blocks back to back. The count only round-trips up to 65535, and the caller's
        // buffer must be large enough for everything.
        encrptedMessage[totalByteIndex++]=(byte)((size>>8)&0xff);
        encrptedMessage[totalByteIndex++]=(byte)(size&0xff);
        int headerIndex=totalByteIndex;
        // Skips past the length table, which is filled in as each block's ciphertext size becomes
        // known. With 3 blocks, the ciphertext starts at index 2 + 6 = 8.
        totalByteIndex+=(size*2);
        int end=0;
        for(int i=0;i<size;i++){
            int start=end;
            end=start+blockSize;
            int datasize=blockSize;
            // For the final block, temp shrinks to the remaining bytes so that no bytes left over
            // from the previous block are encrypted with it. Full blocks reuse temp and overwrite
            // every byte.
            if(end>=message.length){
                end=message.length;
                datasize=end-start;
                temp=new byte[datasize];
            }
            for(int k=0;k<datasize;k++){
                temp[k]=message[start+k];
            }
            // The block is read as an unsigned big-endian number and raised to e mod n; randomSeed
            // holds n. toByteArray may add a sign byte, so a block's ciphertext can be one byte
            // longer than n.
            byte encryptedByte[]=(new BigInteger(1, temp)).modPow(dto.publicKey, dto.randomSeed).toByteArray();
            int encryptedByteLength=encryptedByte.length;
            System.arraycopy(encryptedByte, 0, encrptedMessage, totalByteIndex, encryptedByteLength);
            totalByteIndex+=encryptedByteLength;
            encrptedMessage[headerIndex++]=(byte)((encryptedByteLength>>8)&0xff);
            encrptedMessage[headerIndex++]=(byte)((encryptedByteLength)&0xff);
        }
        return totalByteIndex;
    }

    @Override
    public int decryptMessage(byte[] cypher, int dataLength, ClientDTO dto, byte[] plainText){
        int totalByteIndex=0;
        int headerLength=0;
        // Reads the 2-byte block count. The ciphertext starts after the count and after 2 length
        // bytes for each block.
        int size=cypher[headerLength++]&0xff;
        size=(size<<8)|(cypher[headerLength++]&0xff);
        int start=headerLength+size*2;
        int end=0;
        // Derives the CRT values once and caches them on the DTO: dp = d mod (p-1), dq = d mod
        // (q-1), qInv = q^-1 mod p. This lets a DTO that carries only d, p and q still decrypt;
        // the row written by storekeyInDb holds only those.
        if(dto.dp==null){
            dto.dp=dto.privateKey.remainder(dto.p.subtract(BigInteger.ONE));
            dto.dq=dto.privateKey.remainder(dto.q.subtract(BigInteger.ONE));
            dto.qInv=dto.q.modInverse(dto.p);
        }
        for (int i = 0; i < size; i++) {
            long startforblock=System.currentTimeMillis();
            int t = cypher[headerLength++] & 0xff;
            t = (t << 8) | (cypher[headerLength++] & 0xff);
            end = start + t;
            // Clamps the last block to dataLength, so a declared length that runs past the
            // received bytes reads only what is there.
            if (end > dataLength) {
                end = dataLength;
                t = end - start;
            }
            byte temp[] = new byte[t];
            for (int k = 0; k < t; k++) {
                temp[k] = cypher[start + k];
            }
            start = end;

            // The signed constructor fits here because the encryption side's toByteArray output
            // already carries a zero sign byte when one is needed, so c stays positive.
            BigInteger c=new BigInteger(temp);
            BigInteger cDp=c.modPow(dto.dp, dto.p);
            BigInteger cDq=c.modPow(dto.dq, dto.q);
            // Garner recombination: m = cDq + q * ((cDp - cDq) * qInv mod p). remainder keeps the
            // sign of the dividend, hence the correction below. Example with p=11, q=3, qInv=4 and
            // m=22: cDp=0, cDq=1, u = -4 rem 11 = -4, which becomes 7, and m = 1 + 7*3 = 22.
            BigInteger u=(cDp.subtract(cDq)).multiply(dto.qInv).remainder(dto.p);
            if(u.compareTo(BigInteger.ZERO)<0){
                u=u.add(dto.p);
            }
            cDp=cDq.add(u.multiply(dto.q));


            byte decryptedByte[] = cDp.toByteArray();
            // Drops the sign byte that toByteArray adds when the top bit is set. A lone zero byte
            // is kept.
            int offset = (decryptedByte.length > 1 && decryptedByte[0] == 0) ? 1 : 0;
            System.arraycopy(decryptedByte, offset, plainText, totalByteIndex, decryptedByte.length - offset);
            totalByteIndex += decryptedByte.length - offset;
            logger.debug("Time for one block:"+(System.currentTimeMillis()-startforblock));
        }
        return totalByteIndex;
    }


    @Override
    public void generateKey(ClientDTO clientDTO, int encryptionBitLength) {
        long startTime=System.currentTimeMillis();
        Random r = new SecureRandom();
        // p and q each have encryptionBitLength bits, so n = pq is about twice that length.
        BigInteger p=BigInteger.probablePrime(encryptionBitLength, r);
        BigInteger q=BigInteger.probablePrime(encryptionBitLength, r);
        logger.debug("Time to generate two probable prime:"+(System.currentTimeMillis()-startTime));
         //n = pq
        BigInteger n = p.multiply(q);
        BigInteger phi = (p.subtract(BigInteger.ONE)).multiply(q.subtract(BigInteger.ONE));
        BigInteger e = BigInteger.probablePrime(encryptionBitLength, r); // public key
        // e is prime, so gcd(phi, e) > 1 only when e divides phi. Stepping by 2 keeps e odd until
        // it is coprime with phi, which modInverse below requires.
        while (phi.gcd(e).intValue() > 1) {
                e = e.add(new BigInteger("2"));
        }
        BigInteger d = e.modInverse(phi); // private key
        //below are used in decryption process
        BigInteger dp=d.remainder(p.subtract(BigInteger.ONE));
        BigInteger dq=d.remainder(q.subtract(BigInteger.ONE));
        BigInteger qInv=q.modInverse(p);
        logger.debug("time taken to generate key:"+(System.currentTimeMillis()-startTime));
        clientDTO.privateKey=d;
        clientDTO.publicKey=e;
        clientDTO.randomSeed=n;
        clientDTO.p=p;
        clientDTO.q=q;
        clientDTO.qInv=qInv;
        clientDTO.dp=dp;
        clientDTO.dq=dq;
        // Runs after every field is set. A database failure is only logged inside storekeyInDb,
        // and the keys on the DTO remain.
        storekeyInDb(clientDTO);
    }

    @Override
    public void generateKeyForGroupChat(GroupChatDTO groupDTO, int encryptionBitLength){
        long startTime=System.currentTimeMillis();
        Random r = new SecureRandom();
        BigInteger p=BigInteger.probablePrime(encryptionBitLength, r);
        BigInteger q=BigInteger.probablePrime(encryptionBitLength, r);
        logger.debug("Time to generate two probable prime:"+(System.currentTimeMillis()-startTime));
        //n = pq
        BigInteger n = p.multiply(q);
        BigInteger phi = (p.subtract(BigInteger.ONE)).multiply(q.subtract(BigInteger.ONE));
        BigInteger e = BigInteger.probablePrime(encryptionBitLength, r); // public key
        while (phi.gcd(e).intValue() > 1) {
            e = e.add(new BigInteger("2"));
        }
        BigInteger d = e.modInverse(phi); // private key
        BigInteger dp=d.remainder(p.subtract(BigInteger.ONE));
        BigInteger dq=d.remainder(q.subtract(BigInteger.ONE));
        BigInteger qInv=q.modInverse(p);
        logger.debug("time taken to generate key:"+(System.currentTimeMillis()-startTime));
        // Only d, e and n are stored on the group DTO.
        groupDTO.privateKey=d;
        groupDTO.publicKey=e;
        groupDTO.randomSeed=n;

    }


    private void storekeyInDb(ClientDTO clientDTO) {
        Connection cn = null;
        PreparedStatement ps = null;
        try {
            cn = DatabaseManager.getInstance().getConnection();

            long currentTime = System.currentTimeMillis();

            // Values are stored as decimal strings. dp, dq and qInv are not written;
            // decryptMessage rebuilds them from d, p and q.
            String sql = "insert into vbClientKeys(ckAccountID, ckPrivateKey ,ckPublicKey,ckRandomSeed,ckLastModificationTime,ckp,ckq) values(?,?,?,?,?,?,?)";
            ps = cn.prepareStatement(sql);
            ps.setLong(1, clientDTO.getAccountID());
            ps.setString(2, clientDTO.privateKey.toString());
            ps.setString(3, clientDTO.publicKey.toString());
            ps.setString(4, clientDTO.randomSeed.toString());
            ps.setLong(5, currentTime);
            ps.setString(6, clientDTO.p.toString());
            ps.setString(7, clientDTO.q.toString());
            ps.executeUpdate();
            ps.close();

            // Stamps the vbClientKeys entry in vbSequencer with the same time as the key row's
            // ckLastModificationTime.
            sql = "update vbSequencer set table_LastModificationTime = ? where table_name =?";
            ps = cn.prepareStatement(sql);
            ps.setLong(1, currentTime);
            ps.setString(2, "vbClientKeys");
            ps.executeUpdate();
            ps.close();
        } catch (Exception ex) {
            logger.fatal("Exception at adding client keys ", ex);
        } finally {
            if (cn != null) {
                try {
                    DatabaseManager.getInstance().freeConnection(cn);
                } catch (Exception ee) {
                };
            }
        }
    }

    /**
     * Parses the same layout as the DTO-based decryptMessage, but takes d, p and q directly and
     * derives the CRT values on every call. The plaintext is decoded with the platform default
     * charset.
     */
    public String decryptMessage(byte[] cypher, BigInteger privateKey, BigInteger p, BigInteger q){
        String text=null;
        byte plainText[]=new byte[1024];
        int totalByteIndex=0;
        int headerLength=0;
        int dataLength=cypher.length;
        int size=cypher[headerLength++]&0xff;
        size=(size<<8)|(cypher[headerLength++]&0xff);
        int start=headerLength+size*2;
        int end=0;
        BigInteger dp=null;
        // Leaves room for every block to decrypt to as many bytes as n's toByteArray form, since
        // each decrypted value is below n.
        plainText=new byte[size*p.multiply(q).toByteArray().length];
        dp=privateKey.remainder(p.subtract(BigInteger.ONE));
        BigInteger dq=privateKey.remainder(q.subtract(BigInteger.ONE));
        BigInteger qInv=q.modInverse(p);
        for (int i = 0; i < size; i++) {
            long startforblock=System.currentTimeMillis();
            int t = cypher[headerLength++] & 0xff;
            t = (t << 8) | (cypher[headerLength++] & 0xff);
            end = start + t;
            if (end > dataLength) {
                end = dataLength;
                t = end - start;
            }
            byte temp[] = new byte[t];
            for (int k = 0; k < t; k++) {
                temp[k] = cypher[start + k];
            }
            start = end;

            BigInteger c=new BigInteger(temp);
            BigInteger cDp=c.modPow(dp, p);
            BigInteger cDq=c.modPow(dq, q);
            BigInteger u=(cDp.subtract(cDq)).multiply(qInv).remainder(p);
            if(u.compareTo(BigInteger.ZERO)<0){
                u=u.add(p);
            }
            cDp=cDq.add(u.multiply(q));


            byte decryptedByte[] = cDp.toByteArray();
            int offset = (decryptedByte.length > 1 && decryptedByte[0] == 0) ? 1 : 0;
            System.arraycopy(decryptedByte, offset, plainText, totalByteIndex, decryptedByte.length - offset);
            totalByteIndex += decryptedByte.length - offset;
            logger.debug("Time for one block:"+(System.currentTimeMillis()-startforblock));
        }
        text= new String(plainText, 0, totalByteIndex);
        return text;
    }

}
