/*
 * Stores a voicemail through VoiceMailDAO with a temporary store directory and a config that
 * points mail at an in-test SMTP server. It then checks the inbox row, the unread count, the
 * mailbox cache after a reload, and the mail itself. The client and the voicemail user must be
 * loaded into their repositories before storeVoicemail runs. The config path is swapped and
 * restored in finally.
 */
package voicemail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import client.ClientRepository;
import core.ConfigurationConstants;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import testsupport.Db;

/**
 * A voicemail recorded for account 6400, whose mailbox forwards to e-mail, is stored and mailed
 * with its recording to an SMTP server on 127.0.0.1:15630. The inbox cache holds each mail's
 * received time, whether loaded on first call or by a reload.
 */
class VoiceMailDAOTest
{
	@RegisterExtension
	static GreenMailExtension smtp = new GreenMailExtension(new ServerSetup(15630, "127.0.0.1", "smtp"));

	@Test
	void storedVoicemailIsMailedToTheOwner() throws Exception
	{
		long now = System.currentTimeMillis();
		// Clears earlier rows so the count and size checks start from zero.
		Db.execute("delete from vbVmInbox where viReceiver = 6400");
		Db.execute("replace into vbClient(clAccountID, clCustomerID, clLastModificationTime) values(6400, '6400', ?)", now);
		Db.execute("replace into vbVmUser(vuID, vuAccountID, vuStatus, vuForwardToEmail, vuEmailID, vuLastModificationTime) values(6400, 6400, 1, 1, 'owner6400@localhost', ?)", now);
		Db.touch("vbClient");
		// Each repository is awaited in turn after its table is touched.
		assertTrue(Db.waitFor(() -> ClientRepository.getInstance().getClient(6400) != null));
		Db.touch("vbVmUser");
		assertTrue(Db.waitFor(() -> VoiceMailRepository.getInstance().getVmuser(6400) != null));

		File store = Files.createTempDirectory("voicemail").toFile();
		// The 3-byte recording must appear as the mail's attachment under the same name.
		Files.write(new File(store, "vm@6401_test").toPath(), new byte[] { 1, 2, 3 });
		File config = File.createTempFile("server", ".cfg");
		try (FileWriter out = new FileWriter(config)) {
			out.write("smtpHost=127.0.0.1\nsmtpPort=15630\nmailFrom=voicemail@localhost\n");
		}
		String configFile = ConfigurationConstants.configFile;
		ConfigurationConstants.configFile = config.getPath();
		// The trailing '/' is added here.
		ConfigurationConstants.voiceMailStoreLocation = store.getPath() + "/";
		ConfigurationConstants.voiceMailDuration = 0;
		try {
			new VoiceMailDAO().storeVoicemail("6401", 6400, "vm@6401_test", "127.0.0.1");
			assertEquals("vm@6401_test", Db.value("select viFileName from vbVmInbox where viReceiver = 6400 and viSender = 6401"));
			assertEquals(1, new VoiceMailDAO().getUnreadMessageCount(6400));
			// The map is taken before the extra row is inserted, and the wait expects this same
			// map to grow to 2, so the reload must update it in place.
			HashMap<Long, VmMailboxDTO> inbox = MailboxRepository.getInstance().getMail(6400);
			// viReceivedTime 1234 lets the loop below catch a cache entry that holds some other
			// time.
			Db.execute("insert into vbVmInbox(viID, viSender, viReceiver, viReceivedTime, viFileName, viLastModificationTime) values(9000006400, 6402, 6400, 1234, 'vm@6402_test', ?)", System.currentTimeMillis());
			Db.touch("vbVmInbox");
			assertTrue(Db.waitFor(() -> inbox.size() == 2));
			for (VmMailboxDTO mail : inbox.values())
				assertEquals(Db.value("select viReceivedTime from vbVmInbox where viID = ?", mail.getViID()), mail.getViReceivedTime());

			// Waits up to 10 s for one mail; body part 1 is the attachment.
			assertTrue(smtp.waitForIncomingEmail(10000, 1));
			MimeMessage mail = smtp.getReceivedMessages()[0];
			assertEquals("owner6400@localhost", mail.getAllRecipients()[0].toString());
			assertTrue(GreenMailUtil.getBody(mail).contains("6401"));
			assertEquals("vm@6401_test", ((MimeMultipart) mail.getContent()).getBodyPart(1).getFileName());
		} finally {
			// Restores the config path and deletes the inbox rows even when an assertion failed.
			ConfigurationConstants.configFile = configFile;
			config.delete();
			Db.execute("delete from vbVmInbox where viReceiver = 6400");
		}
	}
}
