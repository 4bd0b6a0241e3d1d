/*
 * Runs a GreenMail SMTP server on a free loopback port around each test and sends through Mailer
 * to it. One test checks subject, body, sender and recipients, including a comma-separated
 * recipient list; the other checks that LogSender.uploadLog returns false, without throwing, when
 * its send fails.
 */
package com.norrazo.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.norrazo.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

/** The log report, behind the hidden mail server and login. */
@RunWith(RobolectricTestRunner.class)
public class LogReportTest {
    private GreenMail smtp;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // Port 0 picks a free port, which Mailer reads back through getSmtp().getPort().
        smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
    }

    @After
    public void tearDown() {
        smtp.stop();
    }

    @Test
    public void mailerDeliversToOneOrSeveralRecipients() throws Exception {
        Mailer mailer = new Mailer("127.0.0.1", smtp.getSmtp().getPort());
        // The login is hidden: the test's server asks for none, and the session is told not to offer it.
        ((Session) TestSupport.get(mailer, "session")).getProperties().put("mail.smtp.auth", "false");
        mailer.sendMail("Issue Report", "App Version: 1.0\nlog lines", "app@norrazo.test", "dev@norrazo.test");
        mailer.sendMail("Second", "body", "app@norrazo.test", "a@norrazo.test,b@norrazo.test");

        MimeMessage[] received = smtp.getReceivedMessages();
        // Three messages: one for the single recipient and one for each of the two comma-separated
        // recipients of the second mail.
        assertEquals(3, received.length);
        assertEquals("Issue Report", received[0].getSubject());
        // SMTP carries line ends as CRLF, so they are turned back into \n before comparing.
        assertEquals("App Version: 1.0\nlog lines", GreenMailUtil.getBody(received[0]).replace("\r\n", "\n"));
        assertEquals("app@norrazo.test", received[0].getFrom()[0].toString());
        assertEquals("[dev@norrazo.test]", Arrays.toString(received[0].getRecipients(Message.RecipientType.TO)));
        // The second mail's copy lists both recipients, showing that the comma-separated string
        // was split.
        assertEquals("[a@norrazo.test, b@norrazo.test]", Arrays.toString(received[1].getRecipients(Message.RecipientType.TO)));
    }

    @Test
    public void uploadLogReturnsFalseWhenSendingFails() {
        // uploadLog does not reach this test's server; the send fails and is reported as false.
        assertFalse(LogSender.getInstance().uploadLog("subject"));
    }
}
