/*
 * Stand-in for the Nexmo SMS gateway's Java client (com.nexmo.messaging.sdk, served by no registry; the
 * gateway itself can't be had): each message accepted is kept as a file <time>-<n>.sms (a properties
 * file: apiKey, from, to, text) in the outbox folder named by the system property nexmo.outbox.dir
 * (default ${user.home}/nexmo-outbox), and answered like the gateway: status 0, or 4 without key and
 * secret, 2 without sender, number or text (those are not kept), 102 when the outbox can't be written.
 */
package com.nexmo.messaging.sdk;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

import com.nexmo.messaging.sdk.messages.TextMessage;

public class NexmoSmsClient {

	private static final AtomicLong SEQ = new AtomicLong();

	private final String apiKey;
	private final String apiSecret;

	public NexmoSmsClient(String apiKey, String apiSecret) throws Exception {
		this.apiKey = apiKey;
		this.apiSecret = apiSecret;
	}

	public SmsSubmissionResult[] submitMessage(TextMessage message) throws Exception {
		if (isEmpty(apiKey) || isEmpty(apiSecret))
			return result(SmsSubmissionResult.STATUS_INVALID_CREDENTIALS, "Bad Credentials", false);
		if (isEmpty(message.getFrom()) || isEmpty(message.getTo()) || isEmpty(message.getMessageBody()))
			return result(SmsSubmissionResult.STATUS_MISSING_PARAMS, "Missing from, to or text", false);
		Properties p = new Properties();
		p.setProperty("apiKey", apiKey);
		p.setProperty("from", message.getFrom());
		p.setProperty("to", message.getTo());
		p.setProperty("text", message.getMessageBody());
		try {
			Path dir = Files.createDirectories(Paths.get(System.getProperty("nexmo.outbox.dir", System.getProperty("user.home") + "/nexmo-outbox")));
			Path tmp = Files.createTempFile(dir, "sms", ".tmp");
			try (Writer w = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
				p.store(w, null);
			}
			Files.move(tmp, dir.resolve(System.currentTimeMillis() + "-" + SEQ.incrementAndGet() + ".sms"));
		} catch (IOException e) {
			return result(SmsSubmissionResult.STATUS_COMMS_FAILURE, e.toString(), true);
		}
		return result(SmsSubmissionResult.STATUS_OK, null, false);
	}

	private static boolean isEmpty(String s) {
		return s == null || s.trim().isEmpty();
	}

	private static SmsSubmissionResult[] result(int status, String errorText, boolean temporary) {
		// Always one result here, however long the text; the gateway answers once for each part of
		// a message it splits.
		return new SmsSubmissionResult[] { new SmsSubmissionResult(status, errorText, temporary) };
	}
}
