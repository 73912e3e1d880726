/*
 * Emails voicemail recordings to their receivers on one background thread. sendVoicemailToEmail
 * stamps a request with the current time and queues it. run takes the requests in order and waits
 * until ConfigurationConstants.voiceMailDuration seconds have passed since that stamp.
 * processSendMail then builds the message from a stored template or the defaults, fills in the
 * sender, the receiver's PIN and the time, and sends it with the file attached when the receiver's
 * voicemail settings hold an address that fits EMAIL_PATTERN.
 */
package voicemail;

import core.ConfigurationConstants;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mail.MailContentDTO;
import mail.MailContentReaderRepository;
import mail.MailDTO;
import mail.MailSend;

import org.apache.log4j.Logger;

import pin.PinDTO;
import pin.PinRepository;

public class SendToEmail extends Thread {
	static Logger logger = Logger.getLogger(SendToEmail.class);
	private static SendToEmail sendToEmail = null;
	private static final String EMAIL_PATTERN = "^(.+)@(.+)$";

	private Pattern pattern;
	
	/**
	 * Filled by sendVoicemailToEmail and drained only by this thread's run loop; it is unbounded,
	 * so offer always succeeds.
	 */
	public static LinkedBlockingQueue<MailWaitingDTO> mailWaitingQueue;
	
	private String voiceMailDefaultSubject = "Voice Mail Notification ";

	/**
	 * CUSTOMER_ID, SENDER_ID and TIME are placeholders that processSendMail replaces; a stored
	 * template overrides this text.
	 */
	private String voiceMailContent = "Dear CUSTOMER_ID,<br> Your have a new voice mail from: SENDER_ID at TIME. Please find the attachement<br>Regards,<br>Voice Portal Team";

	private Format format = new SimpleDateFormat("yyyy_MM_dd HH:mm:ss");

	/**
	 * Starts the worker as soon as the singleton is built, so queued requests are handled without
	 * any further call.
	 */
	private SendToEmail() {
		pattern = Pattern.compile(EMAIL_PATTERN);
		mailWaitingQueue = new LinkedBlockingQueue<MailWaitingDTO>();
		start();
	}

	public static SendToEmail getInstance() {
		createSendToEmail();
		return sendToEmail;
	}

	/*
	 * creates the singleton instance and starts its thread
	 */
	private static synchronized void createSendToEmail() {
		if (sendToEmail == null) {
			sendToEmail = new SendToEmail();
		}
	}

	/**
	 * Returns at once; the email goes out later on the worker thread, no sooner than
	 * voiceMailDuration seconds from now.
	 */
	public void sendVoicemailToEmail(String sender, long receiver, String fileName) {
		MailWaitingDTO mailDTO = new MailWaitingDTO();
		mailDTO.sender = sender;
		mailDTO.receiver = receiver;
		mailDTO.fileName = fileName;	
		mailDTO.startTime = System.currentTimeMillis();	
		mailWaitingQueue.offer(mailDTO);
	}
	
	@Override
	public void run() {
		boolean running = true;
		while (running) {
			try {
				MailWaitingDTO mailDTO = mailWaitingQueue.take();
				long passedTime = System.currentTimeMillis() - mailDTO.startTime;
				// wait until the configured voice mail duration has elapsed since queuing
				if(passedTime <= 1000 * ConfigurationConstants.voiceMailDuration) {
					// With voiceMailDuration 30 and a request queued 12000 ms ago, this sleeps
					// 18000 ms; a request older than 30000 ms is processed at once. The requests
					// behind it wait in the queue during the sleep.
					Thread.sleep(1000 * ConfigurationConstants.voiceMailDuration - passedTime);			
				}
				processSendMail(mailDTO.sender, mailDTO.receiver, mailDTO.fileName, mailDTO.startTime);
			} catch (InterruptedException e) {
				// An interrupt is only printed; running is never set to false, so the loop goes on
				// taking requests.
				e.printStackTrace();
			} catch (RuntimeException e) {
				logger.fatal("Voice mail email processing error." + e.toString());
			}
		}
	}

	/**
	 * startTime is the queue time that appears in the email, not the time of sending.
	 */
	public void processSendMail(String sender, long receiver, String fileName, long startTime){
		String mailSubject = voiceMailDefaultSubject;
		String toList = "";
		String mailContent = voiceMailContent;
		String attachmentPath = "";
		
		String srcRawFile = "";
		String dstFile = "";
		
		try {
			// The attachment path is plain concatenation, with no separator added between the
			// store location and the file name.
			srcRawFile = ConfigurationConstants.voiceMailStoreLocation + fileName;
			dstFile = ConfigurationConstants.voiceMailStoreLocation + fileName;
			attachmentPath = dstFile;

			logger.debug("Actual converted media path: "+attachmentPath);			
		} catch (Exception ex) {
			logger.fatal("Exception in convertion URL call." + ex.toString());
		}

		logger.debug("Attachment path: "+attachmentPath);
		if (attachmentPath.length() <= 0) {
			logger.debug("No attachment found. Return.");
			return;
		}	
		
		// A stored template for alert ID 30 replaces both the default subject and the default
		// content; when none is found, the defaults are kept.
		MailContentDTO mailContentDTO = MailContentReaderRepository.getInstance().getMailContentByAlertID(30L);
		if (mailContentDTO != null){
			mailSubject = mailContentDTO.mailSubject;
			mailContent = mailContentDTO.mailContent;
		}
		
		//Update mail subject and content with sender
		mailSubject = mailSubject.replaceAll("SENDER_ID", sender);
		// replaceAll reads its second argument as a replacement pattern, so a $ or backslash in
		// the sender or PIN is interpreted rather than copied.
		mailContent = mailContent.replaceAll("SENDER_ID", sender);
		
		//Update receiver		
		PinDTO receiverDTO = PinRepository.getInstance().getPinByAccountID(receiver);
		if (receiverDTO != null){						
			// Without a PIN record, the CUSTOMER_ID placeholder stays in the content.
			mailContent = mailContent.replaceAll("CUSTOMER_ID", receiverDTO.pinNO);
		}
		
		//Update time
		Date date = new Date(startTime);
		String time = format.format(date);
		// Every occurrence of TIME in the content is replaced, wherever it appears.
		mailContent = mailContent.replaceAll("TIME", time);
		
		logger.debug("PIN number: "+sender);				
		
		//Get voicemail settings		
		VoiceMailDTO vmUserDTO = VoiceMailRepository.getInstance().getVmuser(receiver);
		if (vmUserDTO != null){
			// Sends only when the receiver's settings exist and hold a non-empty address matching
			// EMAIL_PATTERN; otherwise it only logs.
			if ((vmUserDTO.vuEmailID != null) && (vmUserDTO.vuEmailID.length()>0) && 
					(isValidEmail(vmUserDTO.vuEmailID) == true)){

				toList = vmUserDTO.vuEmailID;
				logger.debug("User email ID: "+vmUserDTO.vuEmailID);

				try{																			
					MailDTO mailDTO  = new MailDTO();
					mailDTO.mailSubject = mailSubject;
					mailDTO.toList = toList;
					mailDTO.isHtmlMail = true;
					mailDTO.msgText = mailContent;
					mailDTO.attachmentPath = attachmentPath;
					
					logger.debug("Before sending email to user.");
					// A failed send is logged and the request is dropped, not queued again.
					MailSend.getInstance().sendMailWithContentAndSubject(mailDTO);
				} catch (Exception e) {
					logger.fatal("Mail send error." + e.toString());
				}
			} else {													
				logger.debug("User's email ID not found/invalid.");
			}
		} else {
			logger.debug("User's email ID not found/invalid.");
		}
	}
	
	private boolean isValidEmail(String mail)
	{
		logger.debug("Validation email address: "+mail);
		Matcher matcher = pattern.matcher(mail);
			        	     
    	return matcher.matches();
	}
}
