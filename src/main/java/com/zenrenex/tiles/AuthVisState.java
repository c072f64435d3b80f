/*
 * Defines the fixed set of authentication screen states, for creating an account or logging in,
 * each either submitted or not. Every state lists the view ids to show, hide, make gone, enable,
 * disable, make clickable and make unclickable. Each paused state copies its base state's lists
 * but makes every clickable id unclickable. FACTORY is built over all eight instances. The
 * constructors are private and the subclasses final, so no states exist beyond the static
 * instances declared in this class.
 */
package com.zenrenex.tiles;

import com.zenrenex.ui.ViewState;
import com.zenrenex.util.StateFactory;

public abstract class AuthVisState extends ViewState {
    
    // views being shown           views hidden    views gone          views enabled
    public static final InitCreate INIT_CREATE = new InitCreate(
        "init_create",
        new int[] {R.id.confirmPasswordVal, R.id.register, R.id.captcha}, new int[] {}, new int[] {R.id.login, R.id.loggingIn},
        new int[] {R.id.loginForm}, new int[] {}, 
        new int[] {R.id.logginingScrollView, R.id.newUser}, new int[] {}
        );
    /**
     * Paused states read their base state's arrays when they are built, so each must be declared
     * after its base; reordering would pass a null base during class initialisation.
     */
    public static final InitCreatePaused INIT_CREATE_PAUSED = new InitCreatePaused(
        "init_create_paused", INIT_CREATE
        );
    public static final SubmittedCreate SUBMITTED_CREATE = new SubmittedCreate(
        "submitted_create",
        new int[] {R.id.confirmPasswordVal, R.id.loggingIn, R.id.captcha}, new int[] {}, new int[] {R.id.login, R.id.register},
        new int[] {}, new int[] {R.id.loginForm}, 
        new int[] {R.id.logginingScrollView, R.id.newUser}, new int[] {}
        );
    public static final SubmittedCreatePaused SUBMITTED_CREATE_PAUSED = new SubmittedCreatePaused(
        "submitted_create_paused", SUBMITTED_CREATE
        );
    public static final InitLogin INIT_LOGIN = new InitLogin(
        "init_login",
        new int[] {R.id.login}, new int[] {}, new int[] {R.id.confirmPasswordVal, R.id.register, R.id.loggingIn, R.id.captcha},
        new int[] {}, new int[] {},
        new int[] {R.id.logginingScrollView, R.id.newUser}, new int[] {}
        );
    public static final InitLoginPaused INIT_LOGIN_PAUSED = new InitLoginPaused(
        "init_login_paused", INIT_LOGIN
        );
    public static final SubmittedLogin SUBMITTED_LOGIN = new SubmittedLogin(
        "submitted_login",
        new int[] {R.id.loggingIn}, new int[] {}, new int[] {R.id.confirmPasswordVal, R.id.login, R.id.register, R.id.captcha}, 
        new int[] {}, new int[] {},
        new int[] {R.id.logginingScrollView, R.id.newUser}, new int[] {}
        );
    public static final SubmittedLoginPaused SUBMITTED_LOGIN_PAUSED = new SubmittedLoginPaused(
        "submitted_login_paused", SUBMITTED_LOGIN
        );
    /**
     * Must follow every state declaration, and FACTORY must follow it, or static initialisation
     * would store nulls.
     */
    private static final AuthVisState[] ALL_STATES = {
        INIT_CREATE, INIT_CREATE_PAUSED, INIT_LOGIN, INIT_LOGIN_PAUSED,
        SUBMITTED_CREATE, SUBMITTED_CREATE_PAUSED, SUBMITTED_LOGIN, SUBMITTED_LOGIN_PAUSED
    };
    public static final StateFactory<AuthVisState> FACTORY = new StateFactory<AuthVisState>(ALL_STATES);
    
    /**
     * Argument order matters: show, hide, gone, enabled, disabled, clickable, unclickable,
     * matching the column headings above INIT_CREATE.
     */
    private AuthVisState(
            String state_name, boolean paused,
            int[] show, int[] hide, int[] gone, int[] enabled, int[] disabled,
            int[] clickable, int[] unclickable) {
        super(state_name, paused, show, hide, gone, enabled, disabled, clickable, unclickable);
    }
    
    /**
     * Joins the clickable ids, then the unclickable ones, into a new array. For INIT_CREATE,
     * clickable {logginingScrollView, newUser} and unclickable {} give a two-element array with
     * both ids.
     */
    private static int[] bothClickables(AuthVisState that) {
        int[] clickable = that.clickable();
        int[] unclickable = that.notClickable();
        int[] result = new int[clickable.length + unclickable.length];
        int j = 0;
        for (int i = 0; i < clickable.length; ++i)
            result[j++] = clickable[i];
        for (int i = 0; i < unclickable.length; ++i)
            result[j++] = unclickable[i];
        return result;
    }
    
    /**
     * Keeps the base state's visibility and enabled lists, but passes an empty clickable list and
     * every id from both of its click lists as unclickable, so nothing responds to taps while
     * paused.
     */
    private AuthVisState(String state_name, boolean paused, AuthVisState that) {
        this(state_name, paused, that.visible(), that.invisible(), that.gone(), that.enabled(), that.disabled(),
            new int[] {},
            bothClickables(that));
    }

    public static final class InitCreate extends AuthVisState {
        private InitCreate(String state_name, int[] show, int[] hide, int[] gone, int[] enabled, int[] disabled,
                int[] clickable, int[] unclickable) {
            super(state_name, false, show, hide, gone, enabled, disabled, clickable, unclickable);
            // Only this subclass checks its id count. INIT_CREATE passes 3 shown, 0 hidden and 2
            // gone, which is exactly 5; any other total fails class initialisation with
            // IllegalArgumentException.
            int total = show.length + hide.length + gone.length;
            if (!(total == 5)) {
                throw new IllegalArgumentException("The total number of view ids passed as arge must be 5. This is not the case for " + state_name);
            }
        }
    }
    public static final class InitCreatePaused extends AuthVisState {
        private InitCreatePaused(String state_name, AuthVisState that) {
            super(state_name, true, that);
        }
    }
    public static final class SubmittedCreate extends AuthVisState {
        private SubmittedCreate(String state_name, int[] show, int[] hide, int[] gone, int[] enabled, int[] disabled,
                int[] clickable, int[] unclickable) {
            super(state_name, false, show, hide, gone, enabled, disabled, clickable, unclickable);
        }
    }
    public static final class SubmittedCreatePaused extends AuthVisState {
        private SubmittedCreatePaused(String state_name, AuthVisState that) {
            super(state_name, true, that);
        }
    }
    public static final class InitLogin extends AuthVisState {
        private InitLogin(String state_name, int[] show, int[] hide, int[] gone, int[] enabled, int[] disabled,
                int[] clickable, int[] unclickable) {
            super(state_name, false, show, hide, gone, enabled, disabled, clickable, unclickable);
        }
    }
    public static final class InitLoginPaused extends AuthVisState {
        private InitLoginPaused(String state_name, AuthVisState that) {
            super(state_name, true, that);
        }
    }
    public static final class SubmittedLogin extends AuthVisState {
        private SubmittedLogin(String state_name, int[] show, int[] hide, int[] gone, int[] enabled, int[] disabled,
                int[] clickable, int[] unclickable) {
            super(state_name, false, show, hide, gone, enabled, disabled, clickable, unclickable);
        }
    }
    public static final class SubmittedLoginPaused extends AuthVisState {
        private SubmittedLoginPaused(String state_name, AuthVisState that) {
            super(state_name, true, that);
        }
    }

}
