/*
 * Runs account recovery as a two-state machine on the statemap runtime. The context starts in
 * Suspended, and a start event calls the owner's createInitialView and moves to
 * InRecoveryAcceptPassphrase. In that state fail, failUserName and success each call one owner
 * view method and then restore the same state, so the machine stays there and runs no Exit or
 * Entry. Each public event method records its name in mTransition, passes the call to the current
 * state object, then clears the name. Any event a state does not override falls to Default and
 * throws TransitionUndefinedException, and every handler here calls through the owner, so one must
 * be set before events are fired.
 */
package com.melletra.appcontrol.recovery;

///////////////////////////////////////////////////////////////////////////////
//
// STATE MACHINE FOR RECOVERY
//
//
///////////////////////////////////////////////////////////////////////////////
public class MapRecoveryFSM
    extends statemap.FSMContext
{
//---------------------------------------------------------------
// Member methods.
//

    public MapRecoveryFSM(IRecovery owner)
    {
        // A context built this way starts in Suspended, whose only handled event is start.
        super(MapRecovery.Suspended);

        _owner = owner;

        return;
    }

    /**
     * Passing InRecoveryAcceptPassphrase as initState skips the start transition and so skips
     * createInitialView. The owner is stored without the null check that setOwner applies.
     */
    public MapRecoveryFSM(IRecovery owner,
                          IRecoveryState initState)
    {
        super(initState);

        _owner = owner;

        return;
    }

    public void enterStartState()
    {
        // Both states inherit the empty Entry from IRecoveryState, so this call does nothing
        // beyond requiring that a current state exists.
        getState().Entry(this);
        return;
    }

    public void fail()
    {
        // mTransition must be set before the call into the state because Default reads it through
        // getTransition to build its error message; it goes back to an empty string afterwards.
        mTransition = "fail";
        getState().fail(this);
        mTransition = "";
        return;
    }

    public void failUserName()
    {
        mTransition = "failUserName";
        getState().failUserName(this);
        mTransition = "";
        return;
    }

    protected IRecovery getOwner()
    {
        return (_owner);
    }

    public IRecoveryState getState()
        throws statemap.StateUndefinedException
    {
        // mState is null, for example, while a handler has cleared the state to run an owner
        // callback, so an event fired from inside that callback fails here instead of being
        // handled.
        if (mState == null)
        {
           throw(
                 new statemap.StateUndefinedException());
        }

        return ((IRecoveryState) mState);
    }

    public void setOwner(IRecovery newOwner)
    {
        if (newOwner == null)
        {
            // Unlike the constructors, this rejects a null owner.
            throw (
                new NullPointerException(
                    "null owner"));
        }
        else
        {
            _owner = newOwner;
        }

        return;
    }

    public void start()
    {
        mTransition = "start";
        getState().start(this);
        mTransition = "";
        return;
    }

    public void success()
    {
        mTransition = "success";
        getState().success(this);
        mTransition = "";
        return;
    }

//---------------------------------------------------------------
// Member data.
//

    private transient IRecovery _owner;

//---------------------------------------------------------------
// Inner classes.
//

    public static abstract class IRecoveryState
        extends statemap.State
    {

    //-----------------------------------------------------------
    // Member methods.
    //

        protected IRecoveryState(String name, int id)
        {
            super(name, id);
            return;
        }

        /**
         * Neither state in this machine overrides Entry or Exit, so the Exit and Entry calls
         * around the start transition have no effect.
         */
        protected void Entry(MapRecoveryFSM context) {}
        protected void Exit(MapRecoveryFSM context) {}

        protected void Default(MapRecoveryFSM context)
        {
            // Example: calling fail while Suspended reaches here and throws with the message
            // "State: MapRecovery.Suspended, Transition: fail".
            throw (
                new statemap.TransitionUndefinedException(
                    "State: " +
                    context.getState().getName() +
                    ", Transition: " +
                    context.getTransition()));
        }

        //---------------------------------------------------------
        // Overridable state transitions.
        //

        protected void fail(MapRecoveryFSM context)
        {
            Default(context);
        }

        protected void failUserName(MapRecoveryFSM context)
        {
            Default(context);
        }

        protected void start(MapRecoveryFSM context)
        {
            Default(context);
        }

        protected void success(MapRecoveryFSM context)
        {
            Default(context);
        }
    }

    static abstract class MapRecovery
    {

        //---------------------------------------------------------
        // Static Constants.
        //

        public static final MapRecovery_Suspended Suspended =
            new MapRecovery_Suspended("MapRecovery.Suspended", 0);
        /**
         * Each state is one shared static instance holding no fields, so the same pair of objects
         * serves every MapRecoveryFSM.
         */
        public static final MapRecovery_InRecoveryAcceptPassphrase InRecoveryAcceptPassphrase =
            new MapRecovery_InRecoveryAcceptPassphrase("MapRecovery.InRecoveryAcceptPassphrase", 1);

        //---------------------------------------------------------
        // Statics.
        //

        private static final MapRecovery_Default Default =
            new MapRecovery_Default("MapRecovery.Default", -1);
    }

//---------------------------------------------------------------
// Class MapRecovery.Default
//

    protected static class MapRecovery_Default
        extends MapRecoveryFSM.IRecoveryState
    {

    //-----------------------------------------------------------
    // Member methods.
    //

        protected MapRecovery_Default(String name,
                                      int id)
        {
            super(name, id);
            return;
        }
    }

//---------------------------------------------------------------
// Class MapRecovery.InRecoveryAcceptPassphrase
//

    private static final class MapRecovery_InRecoveryAcceptPassphrase
        extends MapRecoveryFSM.MapRecovery_Default
    {

    //-----------------------------------------------------------
    // Member methods.
    //

        private MapRecovery_InRecoveryAcceptPassphrase(String name,
                                                       int
                                                       id)
        {
            super(name, id);
            return;
        }

    //
    // Overridable state transitions.
    //
        protected void fail(MapRecoveryFSM context)
        {
            IRecovery owner = context.getOwner();
            // endState is the current state itself, which makes fail a loopback: the state is
            // cleared for the callback and then put back unchanged.
            IRecoveryState endState = context.getState();

            context.clearState();
            try
            {
                owner.displayInvalidPassphraseView();
            }
            finally
            {
                // The finally block restores the state even if displayInvalidPassphraseView
                // throws, so the machine can still take later events; the exception still
                // propagates.
                context.setState(endState);
            }

            return;
        }

        protected void failUserName(MapRecoveryFSM context)
        {
            IRecovery owner = context.getOwner();
            // Same loopback as fail, but shows the invalid-user view.
            IRecoveryState endState = context.getState();

            context.clearState();
            try
            {
                owner.displayInvalidUserView();
            }
            finally
            {
                context.setState(endState);
            }

            return;
        }

        protected void success(MapRecoveryFSM context)
        {
            IRecovery owner = context.getOwner();
            // success also leaves the machine in InRecoveryAcceptPassphrase, so further fail,
            // failUserName or success events are still accepted after the exit view is shown.
            IRecoveryState endState = context.getState();

            context.clearState();
            try
            {
                owner.showSuccessfulRecoveryExit();
            }
            finally
            {
                context.setState(endState);
            }

            return;
        }
    }

//---------------------------------------------------------------
// Class MapRecovery.Suspended
//

    private static final class MapRecovery_Suspended
        extends MapRecoveryFSM.MapRecovery_Default
    {

    //-----------------------------------------------------------
    // Member methods.
    //

        private MapRecovery_Suspended(String name, int id)
        {
            super(name, id);
            return;
        }

    //
    // Overridable state transitions.
    //
        protected void start(MapRecoveryFSM context)
        {
            IRecovery owner = context.getOwner();

            // Exit runs while Suspended is still current. After the owner callback, the finally
            // block sets InRecoveryAcceptPassphrase and runs its Entry, so the move happens even
            // when createInitialView throws.
            context.getState().Exit(context);
            context.clearState();
            try
            {
                owner.createInitialView();
            }
            finally
            {
                context.setState(MapRecovery.InRecoveryAcceptPassphrase);
                context.getState().Entry(context);
            }

            return;
        }
    }
}
