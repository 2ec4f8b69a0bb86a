package com.mileren.newton.example;

import android.app.Activity;
import android.os.Bundle;

import com.mileren.newton.Newton;
import com.mileren.newton.NewtonError;
import com.mileren.newton.interfaces.IBasicResponse;

/**
 * Signs up and logs in with an email and password, sends a custom event and a flow, and logs out,
 * printing the user's type and token and what each callback said.
 */
public class ExampleActivity extends Activity {

    static final String EMAIL = "reader@example.com";
    static final String PASSWORD = "correct-horse";

    private Newton newton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            newton = Newton.getSharedInstance();
            printUser("started");
            newton.getLoginBuilder().setEmail(EMAIL).setPassword(PASSWORD)
                    .setOnFlowCompleteCallback(new Report("sign-up", this::logOutAndLogIn))
                    .getEmailSignupFlow().startLoginFlow();
        } catch (Exception e) {
            stop(e);
        }
    }

    private void logOutAndLogIn() throws Exception {
        newton.userLogout();
        printUser("logged out");
        newton.getLoginBuilder().setEmail(EMAIL).setPassword(PASSWORD)
                .setOnFlowCompleteCallback(new Report("log-in", this::useAndLogOut))
                .getEmailPasswordLoginFlow().startLoginFlow();
    }

    private void useAndLogOut() throws Exception {
        newton.sendEvent("article_read");
        newton.flowBegin("checkout");
        newton.flowSucceed();
        say("sent a custom event and a flow");
        newton.userLogout();
        printUser("logged out");
        finish();
    }

    private void printUser(String when) {
        say(when + ": " + newton.getUserType() + ", token " + newton.getUserToken());
    }

    private void stop(Exception e) {
        say("stopped: " + e.getMessage());
        finish();
    }

    private static void say(String line) {
        System.out.println("[example] " + line);
    }

    private interface Step {
        void run() throws Exception;
    }

    /**
     * Prints what a login flow's callback said. On success the next step runs on the main thread,
     * once the flow has ended.
     */
    private final class Report implements IBasicResponse {
        private final String name;
        private final Step next;

        Report(String name, Step next) {
            this.name = name;
            this.next = next;
        }

        @Override
        public void onSuccess() {
            say(name + ": success");
            runOnUiThread(() -> {
                printUser("after " + name);
                try {
                    next.run();
                } catch (Exception e) {
                    stop(e);
                }
            });
        }

        @Override
        public void onFailure(NewtonError error) {
            say(name + ": failure " + error.getServerErrorCode() + " " + error.getServerErrorMessage());
            runOnUiThread(ExampleActivity.this::finish);
        }
    }
}
