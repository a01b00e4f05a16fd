/*
 * Robolectric tests that call AccountWs directly, with no screen: the Auth methods and their plain
 * counterparts are checked against the same accounts, and one test takes a record through addTest,
 * image uploads, saveTestResult, the result list and the report. Uploads answer through a
 * callback, which verdict reduces to one string.
 */
package com.elvitec.lookspot.lnservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elvitec.lookspot.TestSupport;
import com.elvitec.lookspot.persistence.TestResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.Rectangle;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;

/**
 * The calls that no screen makes, and the query-parameter form of every call.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountWsTest {

    /**
     * The window starts at -20,-20 and is 340x240, so the 8-pixel border falls outside the 300x200
     * picture; the control line sits at x 206 and the red line at x 93, each 34 wide and the full
     * 200 high.
     */
    private static File cassettePicture(boolean controlLine, boolean redLine) throws Exception {
        File file = File.createTempFile("cassette", ".jpg");
        Files.write(file.toPath(), TestSupport.cassettePicture(300, 200, new Rectangle(-20, -20, 340, 240), controlLine, redLine));
        return file;
    }

    /**
     * The array is read straight after the call, so uploadImage must call back before returning.
     * It then holds the retCode, "refused" on failure or the error message, and stays null if no
     * callback runs.
     */
    private static String verdict(AccountWs accountWs, String testId, String recordId, File file) {
        String[] verdict = new String[1];
        accountWs.uploadImage(testId, recordId, file, 0, new AccountWs.ResultCallback() {
            @Override
            public void onSuccessed(CommonResult commonResult) {
                verdict[0] = ((UploadImageResult) commonResult).getRetCode();
            }

            @Override
            public void onFailed(CommonResult commonResult) {
                verdict[0] = "refused";
            }

            @Override
            public void onError(String message) {
                verdict[0] = message;
            }
        });
        return verdict[0];
    }

    @Test
    public void signUpAndForgotPasswordInBothForms() {
        String userId = TestSupport.signedInUser();
        AccountWs accountWs = new AccountWs(null);
        // signedInUser already registered userId, so both sign-up forms refuse it, while the "q"
        // prefix gives a new ID.
        assertFalse(accountWs.signUpAuth(userId, "other", "Bo", "Ng"));
        assertFalse(accountWs.signUp(userId, "other", "Bo", "Ng"));
        assertEquals("This user ID is taken or not valid.", accountWs.getDescription());
        assertTrue(accountWs.signUp("q" + userId, "pw", "Bo", "Ng"));
        assertTrue(accountWs.signIn("q" + userId, "pw"));

        assertTrue(accountWs.forgotPasswordAuth(userId));
        assertTrue(accountWs.forgotPassword(userId));
        assertFalse(accountWs.forgotPassword("nobody@mail.example"));

        // With a forged signature, both forgot-password forms fail even for a known user, and the
        // description says the client is refused.
        accountWs.setSignature("forged");
        assertFalse(accountWs.forgotPasswordAuth(userId));
        assertFalse(accountWs.forgotPassword(userId));
        assertEquals("The client is not allowed.", accountWs.getDescription());
    }

    @Test
    public void queryParameterCallsRunATestForTheAccount() throws Exception {
        String userId = TestSupport.signedInUser();
        AccountWs signIn = new AccountWs(null);
        assertFalse(signIn.signIn(userId, "wrong"));
        assertTrue(signIn.signIn(userId, TestSupport.PASSWORD));
        // The token from the plain sign-in ties every following call to this account.
        AccountWs accountWs = new AccountWs(signIn.getResult());

        assertFalse(accountWs.changePassword("wrong", "new1"));
        assertTrue(accountWs.changePassword(TestSupport.PASSWORD, "new1"));
        assertTrue(accountWs.feedback(userId, "Clear steps"));

        assertTrue(accountWs.addTest("Reader-0042", "QA-1", "Clinic", "Lyon", "France", new Date(5000), "Normal"));
        assertEquals("1", accountWs.getErrorCode());
        String recordId = accountWs.getResult();
        // Expected verdicts: control and red lines give "0", control only gives "1", and no
        // control line gives "2"; a file that is not a JPEG also gives "2".
        assertEquals("0", verdict(accountWs, "QA-1", recordId, cassettePicture(true, true)));
        assertEquals("1", verdict(accountWs, "QA-1", recordId, cassettePicture(true, false)));
        assertEquals("2", verdict(accountWs, "QA-1", recordId, cassettePicture(false, false)));
        File notAPicture = File.createTempFile("note", ".jpg");
        Files.write(notAPicture.toPath(), "text".getBytes());
        assertEquals("2", verdict(accountWs, "QA-1", recordId, notAPicture));
        assertEquals("refused", verdict(accountWs, "QA-1", "999", notAPicture));
        assertTrue(accountWs.saveTestResult("QA-1", recordId, "Positive"));

        ArrayList<TestResult> results = accountWs.getTestResults();
        assertEquals(1, results.size());
        assertEquals("Positive", results.get(0).getResult());
        // The plain addTest takes no providing-site argument, and the stored site reads back as
        // the string "null", not a Java null.
        assertEquals("null", results.get(0).getTestingProviderSite());
        assertEquals(5000, results.get(0).getTime());

        // sendTestReport fails until a report e-mail is set; one address with an empty second one
        // is enough.
        assertFalse(accountWs.sendTestReport());
        assertEquals("No report e-mail is set.", accountWs.getDescription());
        assertTrue(accountWs.setReportEmailsAuth("lab@mail.example", ""));
        assertTrue(accountWs.sendTestReport());

        // Adding the same test ID again still returns true, but with error code "3" instead of
        // "1".
        assertTrue(accountWs.addTest("Reader-0042", "QA-1", "Clinic", "Lyon", "France", new Date(), "Normal"));
        assertEquals("3", accountWs.getErrorCode());
        assertNull(new AccountWs("stale-token").getTestResults());
    }
}
