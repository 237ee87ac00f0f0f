package landanix.core.naed;

import static org.junit.Assert.assertEquals;

import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(NaedTestRunner.class)
public class WelcomeActivityTest {

	@Test
	public void startsOnSignInPage() {
		WelcomeActivity activity = Robolectric.setupActivity(WelcomeActivity.class);
		ViewFlipper flipper = activity.findViewById(R.id.welcome_viewflipper_id);
		assertEquals(R.id.welcome_viewflipper_signin_id, flipper.getCurrentView().getId());
		assertEquals("Sign in to your account, or create one.", ((TextView) activity.findViewById(R.id.welcome_title_textview_id)).getText().toString());
		assertEquals("Email", ((TextView) activity.findViewById(R.id.welcome_email_label_id)).getText().toString());
		assertEquals("Password", ((TextView) activity.findViewById(R.id.welcome_password_label_id)).getText().toString());
		assertEquals("you@example.com", ((EditText) activity.findViewById(R.id.welcome_login_overall_value_id)).getHint().toString());
		assertEquals("Your password", ((EditText) activity.findViewById(R.id.welcome_password_overall_value_id)).getHint().toString());
		assertEquals("Sign in", ((Button) activity.findViewById(R.id.welcome_signin_overall_button_id)).getText().toString());
		assertEquals("Skip", ((Button) activity.findViewById(R.id.welcome_skip_overall_button_id)).getText().toString());
	}
}
