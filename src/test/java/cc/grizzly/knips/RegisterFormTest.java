/*
 * Checks the validation of LoginActivity's register form only through the toast a register click
 * shows, with nothing sent to the server. setUp builds a fresh activity for each test. fill puts
 * the form into a state that passes, so a test can break one field and expect only that field's
 * message.
 */
package cc.grizzly.knips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * The register form's local rules, checked before anything is sent.
 */
public class RegisterFormTest extends KnipsTest {
    private LoginActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Gender selection 2 and both ticked boxes count as valid here; the postal test relies on fill
     * passing every rule but the one it breaks.
     */
    private void fill() {
        ((Spinner) activity.findViewById(R.id.gender_spinner)).setSelection(2);
        type(R.id.register_firstname, "Anna");
        type(R.id.register_lastname, "Berg");
        type(R.id.register_username, "annaberg");
        type(R.id.register_email, "anna@example.org");
        type(R.id.register_postal, "1010");
        type(R.id.register_password, "secret1");
        type(R.id.register_password_repeat, "secret1");
        ((CheckBox) activity.findViewById(R.id.checkBox_anb)).setChecked(true);
        ((CheckBox) activity.findViewById(R.id.checkBox_privacy)).setChecked(true);
    }

    /**
     * Reads the latest toast, so a click that showed no new toast would return an older text or
     * null.
     */
    private String register() {
        activity.findViewById(R.id.register_button).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void emptyFormReportsEveryRuleInOneToast() {
        String toast = register();
        // Each empty-field rule's message must appear somewhere in the one toast; containment is
        // checked, so order and separators don't matter.
        for (int rule : new int[]{R.string.choose_gender_text, R.string.no_firstname_text, R.string.no_lastname_text,
                R.string.no_username_text, R.string.insert_email, R.string.no_postal_text, R.string.no_password_text,
                R.string.register_checkbox_not_checked}) {
            assertTrue(activity.getString(rule), toast.contains(activity.getString(rule)));
        }
    }

    @Test
    public void postalCodeNeedsFourDigits() {
        fill();
        // 12a4 has four characters but one is a letter, and 123 has only three digits. Both give
        // the same single message, and the trailing newline shows each reported field rule ends
        // with one.
        type(R.id.register_postal, "12a4");
        assertEquals(activity.getString(R.string.postal_short_or_text) + "\n", register());
        type(R.id.register_postal, "123");
        assertEquals(activity.getString(R.string.postal_short_or_text) + "\n", register());
    }

    @Test
    public void differentRepeatIsReportedOnItsOwn() {
        fill();
        type(R.id.register_password_repeat, "secret2");
        // A mismatched repeat gives its message without a trailing newline, unlike the field
        // rules, so it is reported apart from them.
        assertEquals(activity.getString(R.string.passwords_do_not_match), register());
    }
}
