/*
 * Drives a recovery-PIN lockout flow by routing each event to the current state object, which
 * calls ILockout owner actions and picks the next state. The path runs Start, then GetNewPin,
 * where policy-failure events re-prompt and a good PIN saves the initial PIN. It then goes to
 * GetUserConfirmNewRecoveryPin, where a mismatch returns to GetNewPin and a match starts the email
 * and moves to ProcessInitialLockout. From there it goes to Finishing and, on dismiss, to ExitApp.
 * State objects are static singletons shared by every context, so per-machine data lives only in
 * the owner and the context. Any event a state does not override throws
 * TransitionUndefinedException.
 */
package com.melletra.appcontrol.lockout;

import statemap.FSMContext;
import statemap.State;
import statemap.StateUndefinedException;
import statemap.TransitionUndefinedException;

/**
 * Lockout state machine context in the statemap style. Each public event method stores its name in
 * mTransition, hands the event to the current state, then resets the name to an empty string. Only
 * Default() reads the name, when it reports an event the current state does not accept.
 */
public class MapLockoutFSM extends FSMContext {
	// ------------------------------------------------------------
	// Member methods.
	// ------------------------------------------------------------

	private transient ILockout _owner;
	
	/**
	 * Begins in MapLockout.Start. Start's Entry is the empty base hook, so calling enterStartState
	 * afterwards changes nothing. The owner is stored without the null check that setOwner
	 * applies.
	 */
	public MapLockoutFSM(final ILockout owner) {
		super(MapLockout.Start);
		_owner = owner;
	}

	/**
	 * Lets a caller begin in any state, for example MapLockout.GetNewPin to skip the two entry
	 * events. MapLockout is package-private, so only code in this package can name those states.
	 */
	public MapLockoutFSM(final ILockout owner,
			final ILockoutState initState) {
		super(initState);
		_owner = owner;
	}

	/**
	 * Accepted only in ProcessInitialLockout, where it moves to Finishing. In every other state it
	 * ends in Default and throws.
	 */
	public void doneProcessingInitialLockout() {
		mTransition = "doneProcessingInitialLockout";
		getState().doneProcessingInitialLockout(this);
		mTransition = "";
		return;
	}

	/**
	 * Accepted only in Start, where it moves to GetNewPin in the same way as
	 * enterFromSplashScreen.
	 */
	public void enterFromInitialLockout() {
		mTransition = "enterFromInitialLockout";
		getState().enterFromInitialLockout(this);
		mTransition = "";
		return;
	}

	public void enterFromSplashScreen() {
		mTransition = "enterFromSplashScreen";
		getState().enterFromSplashScreen(this);
		mTransition = "";
		return;
	}

	/**
	 * Runs the current state's Entry without a transition. No state here overrides Entry, so at
	 * present this does nothing visible.
	 */
	@Override
	public void enterStartState() {
		getState().Entry(this);

		return;
	}

	/**
	 * Accepted only in ProcessInitialLockout, which ignores it and stays put.
	 */
	public void failEmail() {
		mTransition = "failEmail";
		getState().failEmail(this);
		mTransition = "";
		return;
	}

	/**
	 * Handlers fetch the owner at the start of each event, so a setOwner call takes effect from
	 * the next event on.
	 */
	protected ILockout getOwner() {
		return _owner;
	}

	/**
	 * Throws StateUndefinedException when mState is null. The cast relies on every state set on
	 * this context being an ILockoutState.
	 */
	public ILockoutState getState()
			throws StateUndefinedException {
		if (mState == null) {
			throw(new StateUndefinedException());
		}

		return ((ILockoutState) mState);
	}

	/**
	 * _owner is transient, so after deserialization it is null until it is set again here. Null is
	 * rejected with NullPointerException, so later handlers never call through a null owner set by
	 * this method.
	 */
	public void setOwner(final ILockout owner) {
		if (owner == null) {
			throw(
				new NullPointerException(
					"null owner"));
		}
		else {
			_owner = owner;
		}

		return;
	}

	/**
	 * Accepted only in ProcessInitialLockout, where it shows the pre-email splash and keeps the
	 * state.
	 */
	public void successSendEmail() {
		mTransition = "successSendEmail";
		getState().successSendEmail(this);
		mTransition = "";
		return;
	}

	/**
	 * Accepted only in Finishing, where it finishes the application and moves to ExitApp.
	 */
	public void userEnteredDismiss() {
		mTransition = "userEnteredDismiss";
		getState().userEnteredDismiss(this);
		mTransition = "";
		return;
	}

	public void userEnteredGoodPin() {
		mTransition = "userEnteredGoodPin";
		getState().userEnteredGoodPin(this);
		mTransition = "";
		return;
	}

	/**
	 * In GetNewPin this asks the owner to check policy. In GetUserConfirmNewRecoveryPin it
	 * compares the two PINs. Every other state throws.
	 */
	public void userEnteredPin() {
		mTransition = "userEnteredPin";
		getState().userEnteredPin(this);
		mTransition = "";
		return;
	}

	/**
	 * The six userEnteredPinNo/TooShort events are accepted only in GetNewPin. Each shows its own
	 * prompt code and keeps the state.
	 */
	public void userEnteredPinNoAlpha() {
		mTransition = "userEnteredPinNoAlpha";
		getState().userEnteredPinNoAlpha(this);
		mTransition = "";
		return;
	}

	public void userEnteredPinNoLower() {
		mTransition = "userEnteredPinNoLower";
		getState().userEnteredPinNoLower(this);
		mTransition = "";
		return;
	}

	public void userEnteredPinNoNum() {
		mTransition = "userEnteredPinNoNum";
		getState().userEnteredPinNoNum(this);
		mTransition = "";
		return;
	}

	public void userEnteredPinNoSpecial() {
		mTransition = "userEnteredPinNoSpecial";
		getState().userEnteredPinNoSpecial(this);
		mTransition = "";
		return;
	}

	public void userEnteredPinNoUpper() {
		mTransition = "userEnteredPinNoUpper";
		getState().userEnteredPinNoUpper(this);
		mTransition = "";
		return;
	}

	public void userEnteredPinTooShort() {
		mTransition = "userEnteredPinTooShort";
		getState().userEnteredPinTooShort(this);
		mTransition = "";
		return;
	}

	// ------------------------------------------------------------
	// Inner classes used to represent states and the state machine.
	// ------------------------------------------------------------

	public static abstract class ILockoutState
			extends State {
		// ----------------------------------------------------------
		// Member methods.
		// ----------------------------------------------------------

		protected ILockoutState(final String name,
				final int id) {
			super(name, id);
		}

		/**
		 * Each base handler falls through to Default, so a concrete state overrides only the
		 * events it accepts.
		 */
		protected void doneProcessingInitialLockout(
				final MapLockoutFSM context) {
			Default(context);
			return;
		}

		protected void enterFromInitialLockout(
				final MapLockoutFSM context) {
			Default(context);
			return;
		}

		protected void enterFromSplashScreen(
				final MapLockoutFSM context) {
			Default(context);
			return;
		}

		protected void failEmail(final MapLockoutFSM context) {
			Default(context);
			return;
		}

		protected void successSendEmail(final MapLockoutFSM context) {
			Default(context);
			return;
		}

		protected void userEnteredDismiss(final MapLockoutFSM context) {
			Default(context);
			return;
		}

		protected void userEnteredGoodPin(final MapLockoutFSM context) {
			Default(context);
			return;
		}

		protected void userEnteredPin(final MapLockoutFSM context) {
			Default(context);
			return;
		}

		protected void userEnteredPinNoAlpha(final MapLockoutFSM context) {
			Default(context);
			return;
		}

		protected void userEnteredPinNoLower(final MapLockoutFSM context) {
			Default(context);
			return;
		}

		protected void userEnteredPinNoNum(final MapLockoutFSM context) {
			Default(context);
			return;
		}

		protected void userEnteredPinNoSpecial(final MapLockoutFSM context) {
			Default(context);
			return;
		}

		protected void userEnteredPinNoUpper(final MapLockoutFSM context) {
			Default(context);
			return;
		}

		protected void userEnteredPinTooShort(final MapLockoutFSM context) {
			Default(context);
			return;
		}

		/**
		 * The message combines the state name with getTransition(), which holds the name set by
		 * the public event method. For example, userEnteredPin in ExitApp gives "State:
		 * MapLockout.ExitApp, Transition: userEnteredPin". Because the throw skips the reset line,
		 * mTransition keeps that name afterwards.
		 */
		protected void Default(final MapLockoutFSM context) {
			throw(
				new TransitionUndefinedException(
					"State: " +
					context.getState().getName() +
					", Transition: " +
					context.getTransition()));
		}

		/**
		 * Entry and Exit are empty hooks. Transitions still call them in the order Exit, setState,
		 * Entry, so behavior added here needs no change in the handlers.
		 */
		protected void Entry(final MapLockoutFSM context) {
			return;
		}

		protected void Exit(final MapLockoutFSM context) {
			return;
		}
	}

	/**
	 * Holds one shared instance of each state, with ids 0 to 6 and -1 passed to State. Because
	 * every context shares these instances, they must not hold per-machine fields.
	 */
	abstract static class MapLockout {
		// ----------------------------------------------------------
		// Member data.
		// ----------------------------------------------------------

		public static final MapLockout_Start Start =
			new MapLockout_Start("MapLockout.Start", 0);
		public static final MapLockout_GetNewPin GetNewPin =
			new MapLockout_GetNewPin("MapLockout.GetNewPin", 1);
		public static final MapLockout_GetUserConfirmNewRecoveryPin GetUserConfirmNewRecoveryPin =
			new MapLockout_GetUserConfirmNewRecoveryPin("MapLockout.GetUserConfirmNewRecoveryPin", 2);
		public static final MapLockout_ProcessInitialLockout ProcessInitialLockout =
			new MapLockout_ProcessInitialLockout("MapLockout.ProcessInitialLockout", 3);
		public static final MapLockout_ProcessUnlock ProcessUnlock =
			new MapLockout_ProcessUnlock("MapLockout.ProcessUnlock", 4);		
		public static final MapLockout_Finishing Finishing =
			new MapLockout_Finishing("MapLockout.Finishing", 5);
		public static final MapLockout_ExitApp ExitApp =
			new MapLockout_ExitApp("MapLockout.ExitApp", 6);
		private static final MapLockout_Default Default =
			new MapLockout_Default("MapLockout.Default", -1);
	}

	/**
	 * Adds nothing to ILockoutState, so each subclass throws on any event it does not override.
	 */
	protected static class MapLockout_Default
			extends MapLockoutFSM.ILockoutState {
		// ----------------------------------------------------------
		// Member methods.
		// ----------------------------------------------------------

		protected MapLockout_Default(final String name, final int id) {
			super(name, id);
		}
	}

	private static final class MapLockout_Start
			extends MapLockout_Default {
		// ----------------------------------------------------------
		// Member methods.
		// ----------------------------------------------------------

		private MapLockout_Start(final String name, final int id) {
			super(name, id);
		}

		/**
		 * Exit runs on Start before setState, and Entry runs on GetNewPin after it. No owner
		 * action runs, so no prompt is shown on this move.
		 */
		@Override
		protected void enterFromInitialLockout(final MapLockoutFSM context) {
			context.getState().Exit(context);
			context.setState(MapLockout.GetNewPin);
			context.getState().Entry(context);

			return;
		}
		@Override
		protected void enterFromSplashScreen(final MapLockoutFSM context) {
			context.getState().Exit(context);
			context.setState(MapLockout.GetNewPin);
			context.getState().Entry(context);

			return;
		}
	}

	/**
	 * Leaves only on userEnteredGoodPin. Policy-failure events loop back here after re-prompting
	 * the user.
	 */
	private static final class MapLockout_GetNewPin
			extends MapLockout_Default {
		// ----------------------------------------------------------
		// Member methods.
		// ----------------------------------------------------------

		private MapLockout_GetNewPin(final String name, final int id) {
			super(name, id);
		}

		/**
		 * This is an internal transition, so neither Exit nor Entry runs. The saved state is
		 * cleared while the owner runs and put back in the finally block, even if
		 * checkPinAgainstPolicyRequirements throws.
		 */
		@Override
		protected void userEnteredPin(final MapLockoutFSM context) {
			final ILockout ctxt = context.getOwner();
			final MapLockoutFSM.ILockoutState ctxtState = context.getState();
			context.clearState();
			try {
				ctxt.checkPinAgainstPolicyRequirements();
			}
			finally {
				context.setState(ctxtState);
			}

			return;
		}

		/**
		 * Same loop-back pattern as userEnteredPin, with prompt NEW_RECOVERY_PIN_NEEDS_ALPHA (4).
		 * The handlers below differ only in their code: lower 7, number 3, special 5, upper 6, too
		 * short 2.
		 */
		@Override
		protected void userEnteredPinNoAlpha(final MapLockoutFSM context) {
			final ILockout ctxt = context.getOwner();
			final MapLockoutFSM.ILockoutState ctxtState = context.getState();
			context.clearState();
			try {
				ctxt.displayRequestUserRecoveryPin(ILockout.NEW_RECOVERY_PIN_NEEDS_ALPHA);
			}
			finally {
				context.setState(ctxtState);
			}

			return;
		}

		@Override
		protected void userEnteredPinNoLower(final MapLockoutFSM context) {
			final ILockout ctxt = context.getOwner();
			final MapLockoutFSM.ILockoutState ctxtState = context.getState();
			context.clearState();
			try {
				ctxt.displayRequestUserRecoveryPin(ILockout.NEW_RECOVERY_PIN_NEEDS_LOWER);
			}
			finally {
				context.setState(ctxtState);
			}

			return;
		}

		@Override
		protected void userEnteredPinNoNum(final MapLockoutFSM context) {
			final ILockout ctxt = context.getOwner();
			final MapLockoutFSM.ILockoutState ctxtState = context.getState();
			context.clearState();
			try {
				ctxt.displayRequestUserRecoveryPin(ILockout.NEW_RECOVERY_PIN_NEEDS_NUMBER);
			}
			finally {
				context.setState(ctxtState);
			}

			return;
		}

		@Override
		protected void userEnteredPinNoSpecial(final MapLockoutFSM context) {
			final ILockout ctxt = context.getOwner();
			final MapLockoutFSM.ILockoutState ctxtState = context.getState();
			context.clearState();
			try {
				ctxt.displayRequestUserRecoveryPin(ILockout.NEW_RECOVERY_PIN_NEEDS_SPECIAL);
			}
			finally {
				context.setState(ctxtState);
			}

			return;
		}

		@Override
		protected void userEnteredPinNoUpper(final MapLockoutFSM context) {
			final ILockout ctxt = context.getOwner();
			final MapLockoutFSM.ILockoutState ctxtState = context.getState();
			context.clearState();
			try {
				ctxt.displayRequestUserRecoveryPin(ILockout.NEW_RECOVERY_PIN_NEEDS_UPPER);
			}
			finally {
				context.setState(ctxtState);
			}

			return;
		}

		@Override
		protected void userEnteredPinTooShort(final MapLockoutFSM context) {
			final ILockout ctxt = context.getOwner();
			final MapLockoutFSM.ILockoutState ctxtState = context.getState();
			context.clearState();
			try {
				ctxt.displayRequestUserRecoveryPin(ILockout.NEW_RECOVERY_PIN_TOO_SHORT);
			}
			finally {
				context.setState(ctxtState);
			}

			return;
		}

		@Override
		protected void userEnteredGoodPin(final MapLockoutFSM context) {
			final ILockout ctxt = context.getOwner();
			// Exit is reached through getState, so it must run before clearState.
			context.getState().Exit(context);
			context.clearState();
			try {
				// The PIN must be saved before the re-entry prompt, so that checkPinsMatch later
				// compares the second entry against this one.
				ctxt.saveInitialPin();
				ctxt.displayRequestUserRecoveryPin(ILockout.RE_ENTER_NEW_RECOVERY_PIN);
			}
			finally {
				// Because this sits in finally, the move to GetUserConfirmNewRecoveryPin happens
				// even when saveInitialPin or the prompt throws.
				context.setState(MapLockout.GetUserConfirmNewRecoveryPin);
				context.getState().Entry(context);
			}

			return;
		}
	}

	private static final class MapLockout_GetUserConfirmNewRecoveryPin
			extends MapLockout_Default {
		// ----------------------------------------------------------
		// Member methods.
		// ----------------------------------------------------------

		private MapLockout_GetUserConfirmNewRecoveryPin(final String name,
				final int id) {
			super(name, id);
		}

		@Override
		protected void userEnteredPin(final MapLockoutFSM context) {
			final ILockout ctxt = context.getOwner();
			
			// On a mismatch the flow returns to GetNewPin with prompt PINS_NOT_MATCH (8). The user
			// picks a new PIN, passes policy again and re-enters it.
			if (!ctxt.checkPinsMatch()) {
				context.getState().Exit(context);
				context.clearState();
				try {
					ctxt.displayRequestUserRecoveryPin(ILockout.PINS_NOT_MATCH);
				}
				finally {
					context.setState(MapLockout.GetNewPin);
					context.getState().Entry(context);
				}
			} else if (ctxt.checkPinsMatch()) {
				// On a match, doProcessLockoutSendEmail starts the email, and the finally block
				// sets ProcessInitialLockout whether or not that call throws.
				context.getState().Exit(context);
				context.clearState();
				try {
					ctxt.doProcessLockoutSendEmail();
				}
				finally {
					context.setState(MapLockout.ProcessInitialLockout);
					context.getState().Entry(context);
				}
			} else {
				super.userEnteredPin(context);
			}
			return;
		}
	}

	/**
	 * Waits for the email outcome and for the end of initial processing. It leaves only through
	 * doneProcessingInitialLockout.
	 */
	private static final class MapLockout_ProcessInitialLockout
			extends MapLockout_Default {
		// ----------------------------------------------------------
		// Member methods.
		// ----------------------------------------------------------

		private MapLockout_ProcessInitialLockout(final String name,
				final int id) {
			super(name, id);
		}

		/**
		 * Internal transition: the state is restored in finally after the splash is shown, so the
		 * machine still waits for doneProcessingInitialLockout.
		 */
		@Override
		protected void successSendEmail(final MapLockoutFSM context) {
			final ILockout ctxt = context.getOwner();
			final MapLockoutFSM.ILockoutState ctxtState = context.getState();
			context.clearState();
			try {
				ctxt.displayUserPreEmailSplash();
			}
			finally {
				context.setState(ctxtState);
			}

			return;
		}

		/**
		 * Consumed with no owner call and no state change, so successSendEmail and
		 * doneProcessingInitialLockout are still accepted afterwards.
		 */
		@Override
		protected void failEmail(final MapLockoutFSM context) {
			return;
		}

		/**
		 * Shows the final instruction and then moves to Finishing. In Finishing, only
		 * userEnteredDismiss is accepted.
		 */
		@Override
		protected void doneProcessingInitialLockout(final MapLockoutFSM context) {
			final ILockout ctxt = context.getOwner();
			context.getState().Exit(context);
			context.clearState();
			try {
				ctxt.displayUserFinalLockoutInstruction();
			}
			finally {
				context.setState(MapLockout.Finishing);
				context.getState().Entry(context);
			}

			return;
		}
	}

	/**
	 * Overrides no event, so every event in this state throws TransitionUndefinedException.
	 */
	private static final class MapLockout_ProcessUnlock
	extends MapLockout_Default {
		// ----------------------------------------------------------
		// Member methods.
		// ----------------------------------------------------------

		private MapLockout_ProcessUnlock(final String name,
				final int id) {
			super(name, id);
		}
	}
	
	private static final class MapLockout_Finishing
			extends MapLockout_Default {
		// ----------------------------------------------------------
		// Member methods.
		// ----------------------------------------------------------

		private MapLockout_Finishing(final String name, final int id) {
			super(name, id);
		}

		/**
		 * doApplicationFinish runs with no state set, and ExitApp is set in finally even if that
		 * call throws.
		 */
		@Override
		protected void userEnteredDismiss(final MapLockoutFSM context) {
			final ILockout ctxt = context.getOwner();
			context.getState().Exit(context);
			context.clearState();
			try {
				ctxt.doApplicationFinish();
			}
			finally {
				context.setState(MapLockout.ExitApp);
				context.getState().Entry(context);
			}

			return;
		}
	}

	/**
	 * Terminal state with no overrides: any later event throws TransitionUndefinedException, whose
	 * message names MapLockout.ExitApp.
	 */
	private static final class MapLockout_ExitApp
			extends MapLockout_Default {
		// ----------------------------------------------------------
		// Member methods.
		// ----------------------------------------------------------

		private MapLockout_ExitApp(final String name, final int id) {
			super(name, id);
		}
	}
}
