import com.brabetix.billing.midp.MasUrl;

import org.junit.Test;

import static org.junit.Assert.*;

/** A launch past the trial's limit (here the first one, with the limit at 0) ends the MIDlet before any screen. */
public class LaunchPastTrialTest {
    @Test
    public void launchPastTheTrialEndsBeforeAnyScreen() {
        MasUrl.MAS_EXPIRATION_LAUNCHES = 0;
        Phone.launchOnly();
        Phone.waitFor("the MIDlet to end", Phone::ended);
        assertNull(MainMidlet.display.getCurrent());
    }
}
