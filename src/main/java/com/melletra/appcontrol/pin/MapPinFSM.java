/*
 * Drives the PIN dialogue an app runs at launch, as a state machine whose context forwards each
 * event to the current state object. Each handler queries the IPinInitialization owner, calls
 * Exit, clears the state, runs owner actions inside try, then sets the next state and calls Entry
 * in finally. An action that throws still leaves the machine in the next state, and the exception
 * reaches the caller. The owner must fire start first, then one event per user or keystore
 * outcome. An event the current state does not handle throws TransitionUndefinedException.
 */
package com.melletra.appcontrol.pin;

import statemap.FSMContext;
import statemap.State;
import statemap.StateUndefinedException;
import statemap.TransitionUndefinedException;

public class MapPinFSM extends FSMContext {
    /**
     * The owner is stored without the null check that setOwner applies.
     */
    public MapPinFSM(IPinInitialization owner) {
        super(MapPin.Start);

        _owner = owner;
    }

    /**
     * Begins at the given state instead of Start; no Entry is run here.
     */
    public MapPinFSM(IPinInitialization owner, IPinInitializationState state) {
        super(state);

        _owner = owner;
    }

    /**
     * mTransition holds the event name only while the state handles it, so Default can name it in
     * the exception; afterwards it is set back to an empty string.
     */
    public void KeystoreCreated() {
        // Only InKeystoreCreation handles this event; from any other state Default throws. If the
        // handler throws, the reset below is skipped and mTransition keeps the event name.
        mTransition = "KeystoreCreated";
        getState().KeystoreCreated(this);
        mTransition = "";
        return;
    }

    public void PinExpired() {
        // Handled only by ValidatePin and validateUserOldPinForUpdate.
        mTransition = "PinExpired";
        getState().PinExpired(this);
        mTransition = "";
        return;
    }

    public void PinInvalid() {
        // Handled only by ValidatePin and validateUserOldPinForUpdate.
        mTransition = "PinInvalid";
        getState().PinInvalid(this);
        mTransition = "";
        return;
    }

    public void PinNotNew() {
        // Handled only by ValidatePin and VerifyPinUpdate; after an old-PIN check it throws.
        mTransition = "PinNotNew";
        getState().PinNotNew(this);
        mTransition = "";
        return;
    }

    public void PinWarnExpire() {
        // Handled only by ValidatePin and validateUserOldPinForUpdate, which react differently:
        // the first offers a choice, the second goes straight to the update.
        mTransition = "PinWarnExpire";
        getState().PinWarnExpire(this);
        mTransition = "";
        return;
    }

    public void UserEnteredContinueNoUpdate() {
        // Handled only by GetUserUpdateChoice.
        mTransition = "UserEnteredContinueNoUpdate";
        getState().UserEnteredContinueNoUpdate(this);
        mTransition = "";
        return;
    }

    public void UserEnteredPin() {
        // Handled by the two initial-PIN states, the two update-PIN states, InAuthentication and
        // InAuthenticateOldPinForUpdate.
        mTransition = "UserEnteredPin";
        getState().UserEnteredPin(this);
        mTransition = "";
        return;
    }

    public void UserRequestUpdatePin() {
        // Handled only by InAuthentication and GetUserUpdateChoice.
        mTransition = "UserRequestUpdatePin";
        getState().UserRequestUpdatePin(this);
        mTransition = "";
        return;
    }

    public void enterStartState() {
        // Sets no mTransition and fires no event; only Running has a non-empty Entry, so this
        // calls signalAppIsRunning again if the machine is already in Running.
        getState().Entry(this);

        return;
    }

    protected IPinInitialization getOwner() {
        return (_owner);
    }

    public IPinInitializationState getState() throws StateUndefinedException {
        // Handlers clear the state before running owner actions and set it again in finally, so an
        // event fired from inside an owner callback reaches this throw.
        if (mState == null) {
            throw(
                  new StateUndefinedException());
        }

        return ((IPinInitializationState) mState);
    }

    public void setOwner(IPinInitialization owner) {
        // Rejects null here so that a later handler does not fail on getOwner() when it calls an
        // owner method.
        if (owner == null) {
            throw(new NullPointerException(
                                           "null owner"));
        } else {
            _owner = owner;
        }

        return;
    }

    public void start() {
        // Only Start handles this event, so firing it a second time throws.
        mTransition = "start";
        getState().start(this);
        mTransition = "";
        return;
    }

    public void succeed() {
        // Handled by ValidatePin, validateUserOldPinForUpdate and VerifyPinUpdate.
        mTransition = "succeed";
        getState().succeed(this);
        mTransition = "";
        return;
    }

    /**
     * Transient, so it is left out if the context is serialized; setOwner must supply it again
     * before any event reaches an owner call.
     */
    transient private IPinInitialization _owner;

    /**
     * One shared, field-free instance per state, so several contexts can point at the same
     * objects. The ids run 0 to 12. Default uses -1, and no transition ever selects it.
     */
    static abstract class MapPin {
        public static final MapPin_Start Start = new MapPin_Start("MapPin.Start", 0);
        public static final MapPin_GetUserInitPin GetUserInitPin = new MapPin_GetUserInitPin("MapPin.GetUserInitPin", 1);
        public static final MapPin_GetUserConfirmPin GetUserConfirmPin = new MapPin_GetUserConfirmPin("MapPin.GetUserConfirmPin", 2);
        public static final MapPin_InKeystoreCreation InKeystoreCreation = new MapPin_InKeystoreCreation("MapPin.InKeystoreCreation",3); 
        public static final MapPin_InAuthentication InAuthentication = new MapPin_InAuthentication("MapPin.InAuthentication",4);
        public static final MapPin_InAuthenticateOldPinForUpdate InAuthenticateOldPinForUpdate = new MapPin_InAuthenticateOldPinForUpdate("MapPin.InAuthenticateOldPinForUpdate",5);
        public static final MapPin_validateUserOldPinForUpdate validateUserOldPinForUpdate = new MapPin_validateUserOldPinForUpdate("MapPin.validateUserOldPinForUpdate",6);
        public static final MapPin_ValidatePin ValidatePin = new MapPin_ValidatePin("MapPin.ValidatePin",7);
        public static final MapPin_GetUserUpdateChoice GetUserUpdateChoice = new MapPin_GetUserUpdateChoice("MapPin.GetUserUpdateChoice",8);
        public static final MapPin_GetUserInitPinForUpdate GetUserInitPinForUpdate = new MapPin_GetUserInitPinForUpdate("MapPin.GetUserInitPinForUpdate",9);
        public static final MapPin_GetUserConfirmPinForUpdate GetUserConfirmPinForUpdate = new MapPin_GetUserConfirmPinForUpdate("MapPin.GetUserConfirmPinForUpdate",10);
        public static final MapPin_VerifyPinUpdate  VerifyPinUpdate = new MapPin_VerifyPinUpdate("MapPin.VerifyPinUpdate",11);
        public static final MapPin_Running Running = new MapPin_Running("MapPin.Running",12);
        private static final MapPin_Default Default = new MapPin_Default("MapPin.Default", -1);
    }

    /**
     * Every event defaults to Default, which throws TransitionUndefinedException naming the state
     * and mTransition. Entry and Exit do nothing unless overridden; only Running overrides Entry.
     */
    public static abstract class IPinInitializationState
        extends State {
        protected IPinInitializationState(String name, int id) {
            super(name, id);
        }

        /**
         * Reads the name through getState(), so it only works before the caller has cleared the
         * state, as every handler that calls super does.
         */
        protected void Default(MapPinFSM context) {
            throw(
                  new TransitionUndefinedException(
                                                            "State: " +
                                                            context.getState().getName() +
                                                            ", Transition: " +
                                                            context.getTransition()));
        }

        protected void Entry(MapPinFSM context) {
            return;
        }

        protected void Exit(MapPinFSM context) {
            return;
        }

        protected void KeystoreCreated(MapPinFSM context) {
            Default(context);

            return;
        }

        protected void PinExpired(MapPinFSM context) {
            Default(context);

            return;
        }

        protected void PinInvalid(MapPinFSM context) {
            Default(context);

            return;
        }

        protected void PinNotNew(MapPinFSM context) {
            Default(context);

            return;
        }

        protected void PinWarnExpire(MapPinFSM context) {
            Default(context);

            return;
        }

        protected void UserEnteredContinueNoUpdate(MapPinFSM context) {
            Default(context);

            return;
        }

        protected void UserEnteredPin(MapPinFSM context) {
            Default(context);

            return;
        }

        protected void UserRequestUpdatePin(MapPinFSM context) {
            Default(context);

            return;
        }

        protected void start(MapPinFSM context) {
            Default(context);

            return;
        }

        protected void succeed(MapPinFSM context) {
            Default(context);

            return;
        }
    }

    /**
     * Concrete base that every state extends, so any event a state does not override falls through
     * to Default and throws.
     */
    protected static class MapPin_Default
        extends IPinInitializationState {
        protected MapPin_Default(String name, int id) {
            super(name, id);
        }
    }

    private static final class MapPin_Start
        extends MapPin_Default {
        private MapPin_Start(String name, int id) {
            super(name, id);
        }

        /**
         * No keystore leads to ENTER_INITIAL_PIN and GetUserInitPin; an existing keystore leads to
         * ENTER_USER_PIN and InAuthentication. hasValidKeystore is called again in the second
         * test, and if that call answers differently the final else throws.
         */
        protected void start(MapPinFSM context) {
            IPinInitialization ctxt = context.getOwner();

            if (!ctxt.hasValidKeystore()) {
                context.getState().Exit(context);
                context.clearState();

                try {
                    ctxt.displayRequestUserEnterPin(IPinInitialization.ENTER_INITIAL_PIN);	
                }
                finally {
                    // In finally, so the machine still reaches GetUserInitPin even if the display
                    // call throws.
                    context.setState(MapPin.GetUserInitPin);
                    context.getState().Entry(context);
                }
            }
            else if (ctxt.hasValidKeystore()) {
                context.getState().Exit(context);
                context.clearState();

                try {
                    ctxt.displayRequestUserEnterPin(IPinInitialization.ENTER_USER_PIN);
                }
                finally {
                    context.setState(MapPin.InAuthentication);
                    context.getState().Entry(context);
                }
            }
            else {
                super.start(context);
            }

            return;
        }
    }

    private static final class MapPin_GetUserInitPin
        extends MapPin_Default {
        private MapPin_GetUserInitPin(String name, int id) {
            super(name, id);
        }

        /**
         * For example, a too-short entry shows INITIAL_PIN_TOO_SHORT and stays here; a long enough
         * one shows RE_ENTER_INITIAL_PIN and moves to GetUserConfirmPin. checkPinTooShort may run
         * twice, and if the answers differ the final else throws.
         */
        protected void UserEnteredPin(MapPinFSM context) {
            IPinInitialization ctxt = context.getOwner();

            if (ctxt.checkPinTooShort()) {
                // Stays in the same state, so the state is saved and restored without Exit or
                // Entry.
                IPinInitializationState state = context.getState();
                context.clearState();

                try {
                    ctxt.displayRequestUserEnterPin(IPinInitialization.INITIAL_PIN_TOO_SHORT);	
                }
                finally {
                    context.setState(state);
                }
            }
            else if (!ctxt.checkPinTooShort()) {
                context.getState().Exit(context);
                context.clearState();

                try {
                    ctxt.displayRequestUserEnterPin(IPinInitialization.RE_ENTER_INITIAL_PIN);	
                }
                finally {
                    context.setState(MapPin.GetUserConfirmPin);
                    context.getState().Entry(context);
                }
            }
            else {
                super.UserEnteredPin(context);
            }

            return;
        }
    }

    private static final class MapPin_GetUserConfirmPin
        extends MapPin_Default {
        private MapPin_GetUserConfirmPin(String name, int id) {
            super(name, id);
        }

        /**
         * A mismatch returns to GetUserInitPin, so both entries must be made again; a match calls
         * createInitialKeystore and waits in InKeystoreCreation.
         */
        protected void UserEnteredPin(MapPinFSM context) {
            IPinInitialization ctxt = context.getOwner();

            if (!ctxt.checkPinsMatch()) {
                context.getState().Exit(context);
                context.clearState();

                try {
                    ctxt.displayRequestUserEnterPin(IPinInitialization.INITIAL_PINS_NOT_MATCH);
                }
                finally {
                    context.setState(MapPin.GetUserInitPin);
                    context.getState().Entry(context);
                }
            }
            else if (ctxt.checkPinsMatch()) {
                context.getState().Exit(context);
                context.clearState();

                try {
                    ctxt.createInitialKeystore();
                }
                finally {
                    context.setState(MapPin.InKeystoreCreation);
                    context.getState().Entry(context);
                }
            }
            else {
                super.UserEnteredPin(context);
            }

            return;
        }
    }

    private static final class MapPin_InKeystoreCreation
        extends MapPin_Default {
        private MapPin_InKeystoreCreation(String name, int id) {
            super(name, id);
        }

        /**
         * Only KeystoreCreated is accepted here; the owner must fire it once keystore creation has
         * finished.
         */
        protected void KeystoreCreated(MapPinFSM context) {
            IPinInitialization ctxt = context.getOwner();
            context.getState().Exit(context);
            context.clearState();

            try {
                ctxt.doApplicationStartup();
            }
            finally {
                // Entering Running calls signalAppIsRunning, so it always follows
                // doApplicationStartup.
                context.setState(MapPin.Running);
                context.getState().Entry(context);
            }

            return;
        }
    }

    private static final class MapPin_InAuthentication
        extends MapPin_Default {
        private MapPin_InAuthentication(String name, int id) {
            super(name, id);
        }

        /**
         * validateUserInput runs while the state is cleared. It must therefore report its result
         * (succeed, PinInvalid, PinNotNew, PinExpired or PinWarnExpire) after it returns, when the
         * machine is in ValidatePin.
         */
        protected void UserEnteredPin(MapPinFSM context) {
            IPinInitialization ctxt = context.getOwner();
            context.getState().Exit(context);
            context.clearState();

            try {
                ctxt.validateUserInput();
            }
            finally {
                context.setState(MapPin.ValidatePin);
                context.getState().Entry(context);
            }

            return;
        }

        /**
         * Starts the update path by asking for the current PIN with ENTER_OLD_PIN.
         */
        protected void UserRequestUpdatePin(MapPinFSM context) {
            IPinInitialization ctxt = context.getOwner();
            context.getState().Exit(context);
            context.clearState();

            try {
                ctxt.displayRequestUserEnterPin(IPinInitialization.ENTER_OLD_PIN);	
            }
            finally {
                context.setState(MapPin.InAuthenticateOldPinForUpdate);
                context.getState().Entry(context);
            }

            return;
        }
    }

    private static final class MapPin_InAuthenticateOldPinForUpdate
        extends MapPin_Default {
        private MapPin_InAuthenticateOldPinForUpdate(String name, int id) {
            super(name, id);
        }

        /**
         * Validation works as at login, but results land in validateUserOldPinForUpdate, so every
         * outcome except invalid leads into entering a new PIN.
         */
        protected void UserEnteredPin(MapPinFSM context) {
            IPinInitialization ctxt = context.getOwner();
            context.getState().Exit(context);
            context.clearState();

            try {
                ctxt.validateUserInput();
            }
            finally {
                context.setState(MapPin.validateUserOldPinForUpdate);
                context.getState().Entry(context);
            }

            return;
        }
    }

    private static final class MapPin_validateUserOldPinForUpdate
        extends MapPin_Default {
        private MapPin_validateUserOldPinForUpdate(String name, int id) {
            super(name, id);
        }

        /**
         * An expired old PIN is still accepted for an update. It is saved, then the new PIN is
         * requested with ENTER_INITIAL_UPDATE_PIN.
         */
        protected void PinExpired(MapPinFSM context) {
            IPinInitialization ctxt = context.getOwner();
            context.getState().Exit(context);
            context.clearState();

            try {
                // Saved before the prompt. If saving throws, the prompt is skipped, but the state
                // still moves on.
                ctxt.saveOldValidatedPin();
                ctxt.displayRequestUserEnterPin(IPinInitialization.ENTER_INITIAL_UPDATE_PIN);
            }
            finally {
                context.setState(MapPin.GetUserInitPinForUpdate);
                context.getState().Entry(context);
            }

            return;
        }

        /**
         * Returns to InAuthenticateOldPinForUpdate with OLD_PIN_INVALID_FOR_UPDATE, so the user
         * retries the old PIN.
         */
        protected void PinInvalid(MapPinFSM context) {
            IPinInitialization ctxt = context.getOwner();
            context.getState().Exit(context);
            context.clearState();

            try {
                ctxt.displayRequestUserEnterPin(IPinInitialization.OLD_PIN_INVALID_FOR_UPDATE);	
            }
            finally {
                context.setState(MapPin.InAuthenticateOldPinForUpdate);
                context.getState().Entry(context);
            }

            return;
        }

        /**
         * Behaves the same as PinExpired and succeed: the user has already chosen to update, so no
         * choice is offered.
         */
        protected void PinWarnExpire(MapPinFSM context) {
            IPinInitialization ctxt = context.getOwner();
            context.getState().Exit(context);
            context.clearState();

            try {
                ctxt.saveOldValidatedPin();
                ctxt.displayRequestUserEnterPin(IPinInitialization.ENTER_INITIAL_UPDATE_PIN);	
            }
            finally {
                context.setState(MapPin.GetUserInitPinForUpdate);
                context.getState().Entry(context);
            }

            return;
        }

        /**
         * A valid old PIN is saved, then the new PIN is requested.
         */
        protected void succeed(MapPinFSM context) {
            IPinInitialization ctxt = context.getOwner();
            context.getState().Exit(context);
            context.clearState();

            try {
                ctxt.saveOldValidatedPin();
                ctxt.displayRequestUserEnterPin(IPinInitialization.ENTER_INITIAL_UPDATE_PIN);
            }
            finally {
                context.setState(MapPin.GetUserInitPinForUpdate);
                context.getState().Entry(context);
            }

            return;
        }
    }

    private static final class MapPin_ValidatePin
        extends MapPin_Default {
        private MapPin_ValidatePin(String name, int id) {
            super(name, id);
        }

        /**
         * Unlike the old-PIN path, the message is PIN_EXPIRED; the update is forced by going
         * straight to GetUserInitPinForUpdate.
         */
        protected void PinExpired(MapPinFSM context) {
            IPinInitialization ctxt = context.getOwner();
            context.getState().Exit(context);
            context.clearState();

            try {
                ctxt.saveOldValidatedPin();
                ctxt.displayRequestUserEnterPin(IPinInitialization.PIN_EXPIRED);	
            }
            finally {
                context.setState(MapPin.GetUserInitPinForUpdate);
                context.getState().Entry(context);
            }

            return;
        }

        /**
         * Back to InAuthentication with PIN_INVALID; the next UserEnteredPin validates again.
         */
        protected void PinInvalid(MapPinFSM context) {
            IPinInitialization ctxt = context.getOwner();
            context.getState().Exit(context);
            context.clearState();

            try {
                ctxt.displayRequestUserEnterPin(IPinInitialization.PIN_INVALID);	
            }
            finally {
                context.setState(MapPin.InAuthentication);
                context.getState().Entry(context);
            }

            return;
        }

        /**
         * Also returns to InAuthentication, showing PIN_NOT_NEW.
         */
        protected void PinNotNew(MapPinFSM context) {
            IPinInitialization ctxt = context.getOwner();
            context.getState().Exit(context);
            context.clearState();

            try {
                ctxt.displayRequestUserEnterPin(IPinInitialization.PIN_NOT_NEW);	
            }
            finally {
                context.setState(MapPin.InAuthentication);
                context.getState().Entry(context);
            }

            return;
        }

        /**
         * Asks the user to choose, via GetUserUpdateChoice, between continuing and updating; the
         * old PIN is not saved yet.
         */
        protected void PinWarnExpire(MapPinFSM context) {
            IPinInitialization ctxt = context.getOwner();
            context.getState().Exit(context);
            context.clearState();

            try {
                ctxt.displayUserUpdateChoice();
            }
            finally {
                context.setState(MapPin.GetUserUpdateChoice);
                context.getState().Entry(context);
            }

            return;
        }

        /**
         * Successful login: startup runs, then the move to Running signals the app is running.
         */
        protected void succeed(MapPinFSM context) {
            IPinInitialization ctxt = context.getOwner();
            context.getState().Exit(context);
            context.clearState();

            try {
                ctxt.doApplicationStartup();
            }
            finally {
                context.setState(MapPin.Running);
                context.getState().Entry(context);
            }

            return;
        }
    }

    private static final class MapPin_GetUserUpdateChoice
        extends MapPin_Default {
        private MapPin_GetUserUpdateChoice(String name, int id) {
            super(name, id);
        }

        /**
         * Continues with the current PIN, following the same startup path as a plain success.
         */
        protected void UserEnteredContinueNoUpdate(MapPinFSM context) {
            IPinInitialization ctxt = context.getOwner();
            context.getState().Exit(context);
            context.clearState();

            try {
                ctxt.doApplicationStartup();
            }
            finally {
                context.setState(MapPin.Running);
                context.getState().Entry(context);
            }

            return;
        }

        /**
         * The old PIN is saved only here, once the user opts to update.
         */
        protected void UserRequestUpdatePin(MapPinFSM context) {
            IPinInitialization ctxt = context.getOwner();
            context.getState().Exit(context);
            context.clearState();

            try
            {
                ctxt.saveOldValidatedPin();
                ctxt.displayRequestUserEnterPin(IPinInitialization.ENTER_INITIAL_UPDATE_PIN);
            }
            finally {
                context.setState(MapPin.GetUserInitPinForUpdate);
                context.getState().Entry(context);
            }
            return;
        }
    }

    private static final class MapPin_GetUserInitPinForUpdate
        extends MapPin_Default {
        private MapPin_GetUserInitPinForUpdate(String name, int id) {
            super(name, id);
        }

        /**
         * Same length check as the initial PIN, but with the UPDATE_PIN_TOO_SHORT and
         * RE_ENTER_UPDATE_PIN messages; too short stays here without Exit or Entry.
         */
        protected void UserEnteredPin(MapPinFSM context) {
            IPinInitialization ctxt = context.getOwner();

            if (ctxt.checkPinTooShort()) {
                IPinInitializationState state = context.getState();
                context.clearState();

                try {
                    ctxt.displayRequestUserEnterPin(IPinInitialization.UPDATE_PIN_TOO_SHORT);	
                }
                finally {
                    context.setState(state);
                }
            }
            else if (!ctxt.checkPinTooShort()) {
                context.getState().Exit(context);
                context.clearState();

                try {
                    ctxt.displayRequestUserEnterPin(IPinInitialization.RE_ENTER_UPDATE_PIN);	
                }
                finally {
                    context.setState(MapPin.GetUserConfirmPinForUpdate);
                    context.getState().Entry(context);
                }
            }
            else {
                super.UserEnteredPin(context);
            }

            return;
        }
    }

    private static final class MapPin_GetUserConfirmPinForUpdate
        extends MapPin_Default {
        private MapPin_GetUserConfirmPinForUpdate(String name, int id) {
            super(name, id);
        }

        /**
         * A mismatch restarts new-PIN entry with UPDATE_PINS_NOT_MATCH; a match calls
         * updateKeystorePin and waits in VerifyPinUpdate.
         */
        protected void UserEnteredPin(MapPinFSM context) {
            IPinInitialization ctxt = context.getOwner();

            if (!ctxt.checkPinsMatch()) {
                context.getState().Exit(context);
                context.clearState();

                try {
                    ctxt.displayRequestUserEnterPin(IPinInitialization.UPDATE_PINS_NOT_MATCH);
                }
                finally {
                    context.setState(MapPin.GetUserInitPinForUpdate);
                    context.getState().Entry(context);
                }
            }
            else if (ctxt.checkPinsMatch()) {
                context.getState().Exit(context);
                context.clearState();

                try {
                    ctxt.updateKeystorePin();
                }
                finally {
                    context.setState(MapPin.VerifyPinUpdate);
                    context.getState().Entry(context);
                }
            }
            else {
                super.UserEnteredPin(context);
            }

            return;
        }
    }
    
    private static final class MapPin_VerifyPinUpdate
    		  extends MapPin_Default {
        private MapPin_VerifyPinUpdate(String name, int id) {
            super(name, id);
        }

    	 /**
    	  * The owner fires succeed once the keystore PIN change is accepted; startup then follows
    	  * as after login.
    	  */
    	 protected void succeed(MapPinFSM context) {
            IPinInitialization ctxt = context.getOwner();
            context.getState().Exit(context);
            context.clearState();

            try {
                ctxt.doApplicationStartup();
            }
            finally {
                context.setState(MapPin.Running);
                context.getState().Entry(context);
            }

            return;
    	 }
    	 		 		 		   
        /**
         * A rejected new PIN returns to GetUserInitPinForUpdate without saving the old PIN again.
         * Other outcomes, such as PinInvalid, throw here.
         */
        protected void PinNotNew(MapPinFSM context) {
            IPinInitialization ctxt = context.getOwner();
            context.getState().Exit(context);
            context.clearState();

            try {
                ctxt.displayRequestUserEnterPin(IPinInitialization.PIN_NOT_NEW);	
            }
            finally {
                context.setState(MapPin.GetUserInitPinForUpdate);
                context.getState().Entry(context);
            }

            return;
        }
    }
    
    private static final class MapPin_Running
        extends MapPin_Default {
        private MapPin_Running(String name, int id) {
            super(name, id);
        }

        /**
         * Handles no events, so any event fired after reaching Running throws
         * TransitionUndefinedException.
         */
        protected void Entry(MapPinFSM context) {
            IPinInitialization ctxt = context.getOwner();
            ctxt.signalAppIsRunning();

            return;
        }
    }
}
