/*
 * Guides installation of an incoming certificate as a statemap state machine. A start event in
 * Suspended queries the owner to choose one of four states, and the Entry of each calls a matching
 * owner UI method. From the three installing states, succeed saves the pending certificate and
 * moves to CertificateInstalled. abandon from any state except Suspended leads to Exiting, whose
 * Entry calls quitApplication, and is ignored once there. Public event methods set mTransition,
 * pass the call to the current state object and then clear it, so Default can name any event a
 * state does not handle.
 */
package com.melletra.appcontrol.vpn;

///////////////////////////////////////////////////////////////////////////////
//
// STATE MACHINE FOR CERTIFICATE INSTALLATION
//
//
///////////////////////////////////////////////////////////////////////////////
public class MapCertFSM
    extends statemap.FSMContext
{
//---------------------------------------------------------------
// Member methods.
//

    public MapCertFSM(IInstallCertificate owner)
    {
        // Starts in Suspended, which handles only start, so abandon or succeed before start throws
        // TransitionUndefinedException.
        super(MapCertificate.Suspended);

        _owner = owner;

        return;
    }

    /**
     * The owner is stored without the null check that setOwner applies. Entry of initState runs
     * only when enterStartState is called; for example, starting in InstallingFirstCertificate
     * accepts succeed directly but shows no screen until then.
     */
    public MapCertFSM(IInstallCertificate owner,
                      IInstallCertificateState initState)
    {
        super(initState);

        _owner = owner;

        return;
    }

    public void abandon()
    {
        mTransition = "abandon";
        getState().abandon(this);
        mTransition = "";
        return;
    }

    public void enterStartState()
    {
        // For Suspended, Entry is empty; with another initial state such as CertificateInstalled
        // this shows that state's screen.
        getState().Entry(this);

        return;
    }

    protected IInstallCertificate getOwner()
    {
        return (_owner);
    }

    public IInstallCertificateState getState()
        throws statemap.StateUndefinedException
    {
        // mState is null while a succeed handler has cleared the state to call
        // savePendingCertificate, so an event fired from inside that callback fails here.
        if (mState == null)
        {
           throw(
                 new statemap.StateUndefinedException());
        }

        return ((IInstallCertificateState) mState);
    }

    public void setOwner(IInstallCertificate newOwner)
    {
        // Unlike the constructors, this rejects a null owner.
        if (newOwner == null)
        {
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

    public void succeed()
    {
        mTransition = "succeed";
        getState().succeed(this);
        mTransition = "";
        return;
    }

//---------------------------------------------------------------
// Member data.
//

    private transient IInstallCertificate _owner;

//---------------------------------------------------------------
// Inner classes.
//

    public static abstract class IInstallCertificateState
        extends statemap.State
    {

    //-----------------------------------------------------------
    // Member methods.
    //

        protected IInstallCertificateState(String name, int id)
        {
            super(name, id);
            return;
        }

        /**
         * No state here overrides Exit, so the Exit calls before each move do nothing. Every state
         * except Suspended overrides Entry to show a screen or to quit.
         */
        protected void Entry(MapCertFSM context) {}
        protected void Exit(MapCertFSM context) {}

        protected void Default(MapCertFSM context)
        {
            // Example: succeed while in CertificateInstalled lands here and throws with "State:
            // MapCertificate.CertificateInstalled, Transition: succeed".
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

        protected void abandon(MapCertFSM context)
        {
            Default(context);
        }

        protected void start(MapCertFSM context)
        {
            Default(context);
        }

        protected void succeed(MapCertFSM context)
        {
            Default(context);
        }
    }

    /**
     * Each state is one shared static instance with no fields, so state objects hold no
     * per-context data and one set serves every MapCertFSM.
     */
    static abstract class MapCertificate
    {

        //---------------------------------------------------------
        // Static Constants.
        //

        public static final MapCertificate_Suspended Suspended =
            new MapCertificate_Suspended("MapCertificate.Suspended", 0);
        public static final MapCertificate_InvalidCertificate InvalidCertificate =
            new MapCertificate_InvalidCertificate("MapCertificate.InvalidCertificate", 1);
        public static final MapCertificate_InstallingFirstCertificate InstallingFirstCertificate =
            new MapCertificate_InstallingFirstCertificate("MapCertificate.InstallingFirstCertificate", 2);
        public static final MapCertificate_ReplacingFirstCertificate ReplacingFirstCertificate =
            new MapCertificate_ReplacingFirstCertificate("MapCertificate.ReplacingFirstCertificate", 3);
        public static final MapCertificate_ReplacingInstalledCertificate ReplacingInstalledCertificate =
            new MapCertificate_ReplacingInstalledCertificate("MapCertificate.ReplacingInstalledCertificate", 4);
        public static final MapCertificate_CertificateInstalled CertificateInstalled =
            new MapCertificate_CertificateInstalled("MapCertificate.CertificateInstalled", 5);
        public static final MapCertificate_Exiting Exiting =
            new MapCertificate_Exiting("MapCertificate.Exiting", 6);

        //---------------------------------------------------------
        // Statics.
        //

        private static final MapCertificate_Default Default =
            new MapCertificate_Default("MapCertificate.Default", -1);
    }

//---------------------------------------------------------------
// Class MapCertificate.Default
//

    protected static class MapCertificate_Default
        extends MapCertFSM.IInstallCertificateState
    {

    //-----------------------------------------------------------
    // Member methods.
    //

        protected MapCertificate_Default(String name,
                                         int id)
        {
            super(name, id);
            return;
        }
    }

//---------------------------------------------------------------
// Class MapCertificate.CertificateInstalled
//

    private static final class MapCertificate_CertificateInstalled
        extends MapCertFSM.MapCertificate_Default
    {

    //-----------------------------------------------------------
    // Member methods.
    //

        private MapCertificate_CertificateInstalled(String name,
                                                    int id)
        {
            super(name, id);
            return;
        }

    //
    // Overridable state transitions.
    //
        protected void Entry(MapCertFSM context)
        {
            // Reached after succeed from any of the three installing states. Only abandon is
            // handled here, so a second succeed throws.
            IInstallCertificate owner = context.getOwner();

            owner.uiShowCertificateInstalled();

            return;
        }

        protected void abandon(MapCertFSM context)
        {
            // Exit runs while the old state is still current, then setState switches to Exiting
            // and its Entry calls quitApplication. No clearState is needed because no owner action
            // runs between the two steps.
            context.getState().Exit(context);
            context.setState(MapCertificate.Exiting);
            context.getState().Entry(context);

            return;
        }
    }

//---------------------------------------------------------------
// Class MapCertificate.Exiting
//

    private static final class MapCertificate_Exiting
        extends MapCertFSM.MapCertificate_Default
    {

    //-----------------------------------------------------------
    // Member methods.
    //

        private MapCertificate_Exiting(String name, int id)
        {
            super(name, id);
            return;
        }

    //
    // Overridable state transitions.
    //
        protected void Entry(MapCertFSM context)
        {
            // quitApplication runs on each entry to Exiting, that is, on the first abandon from
            // any state that handles it.
            IInstallCertificate owner = context.getOwner();

            owner.quitApplication();

            return;
        }

        /**
         * Ignoring abandon here means repeated abandon calls after quitting neither throw nor call
         * quitApplication again.
         */
        protected void abandon(MapCertFSM context)
        {
            return;
        }
    }

//---------------------------------------------------------------
// Class MapCertificate.InstallingFirstCertificate
//

    private static final class MapCertificate_InstallingFirstCertificate
        extends MapCertFSM.MapCertificate_Default
    {

    //-----------------------------------------------------------
    // Member methods.
    //

        private MapCertificate_InstallingFirstCertificate(String name,
                                                          int
                                                          id)
        {
            super(name, id);
            return;
        }

    //
    // Overridable state transitions.
    //
        protected void Entry(MapCertFSM context)
        {
            IInstallCertificate owner = context.getOwner();

            // Reached from Suspended when the certificate is valid and there is neither a keystore
            // nor a pending certificate.
            owner.uiShowFirstCertificate();

            return;
        }

        protected void abandon(MapCertFSM context)
        {
            context.getState().Exit(context);
            context.setState(MapCertificate.Exiting);
            context.getState().Entry(context);

            return;
        }

        protected void succeed(MapCertFSM context)
        {
            // Order: Exit, then clearState so no state is current while savePendingCertificate
            // runs, then in finally set CertificateInstalled and run its Entry.
            IInstallCertificate owner = context.getOwner();

            context.getState().Exit(context);
            context.clearState();
            try
            {
                owner.savePendingCertificate();
            }
            finally
            {
                // The finally block moves to CertificateInstalled and shows the installed view
                // even when savePendingCertificate throws; the exception then propagates to the
                // caller of succeed.
                context.setState(MapCertificate.CertificateInstalled);
                context.getState().Entry(context);
            }

            return;
        }
    }

//---------------------------------------------------------------
// Class MapCertificate.InvalidCertificate
//

    private static final class MapCertificate_InvalidCertificate
        extends MapCertFSM.MapCertificate_Default
    {

    //-----------------------------------------------------------
    // Member methods.
    //

        private MapCertificate_InvalidCertificate(String name,
                                                  int
                                                  id)
        {
            super(name, id);
            return;
        }

    //
    // Overridable state transitions.
    //
        protected void Entry(MapCertFSM context)
        {
            IInstallCertificate owner = context.getOwner();

            // Reached whenever isValidIncomingCertificate is false, whatever the keystore or
            // pending state. Only abandon is accepted here, and it leads to Exiting.
            owner.uiShowInvalidCertificate();

            return;
        }

        protected void abandon(MapCertFSM context)
        {
            context.getState().Exit(context);
            context.setState(MapCertificate.Exiting);
            context.getState().Entry(context);

            return;
        }
    }

//---------------------------------------------------------------
// Class MapCertificate.ReplacingFirstCertificate
//

    private static final class MapCertificate_ReplacingFirstCertificate
        extends MapCertFSM.MapCertificate_Default
    {

    //-----------------------------------------------------------
    // Member methods.
    //

        private MapCertificate_ReplacingFirstCertificate(String name,
                                                         int
                                                         id)
        {
            super(name, id);
            return;
        }

    //
    // Overridable state transitions.
    //
        protected void Entry(MapCertFSM context)
        {
            IInstallCertificate owner = context.getOwner();

            // Reached with a valid certificate, no keystore and a pending certificate; succeed
            // calls the same savePendingCertificate as the other installing states.
            owner.uiShowReplacePendingCertificate();

            return;
        }

        protected void abandon(MapCertFSM context)
        {
            context.getState().Exit(context);
            context.setState(MapCertificate.Exiting);
            context.getState().Entry(context);

            return;
        }

        protected void succeed(MapCertFSM context)
        {
            // Same order as InstallingFirstCertificate.succeed: Exit, clear, save, then
            // CertificateInstalled set in finally.
            IInstallCertificate owner = context.getOwner();

            context.getState().Exit(context);
            context.clearState();
            try
            {
                owner.savePendingCertificate();
            }
            finally
            {
                context.setState(MapCertificate.CertificateInstalled);
                context.getState().Entry(context);
            }

            return;
        }
    }

//---------------------------------------------------------------
// Class MapCertificate.ReplacingInstalledCertificate
//

    private static final class MapCertificate_ReplacingInstalledCertificate
        extends MapCertFSM.MapCertificate_Default
    {

    //-----------------------------------------------------------
    // Member methods.
    //

        private MapCertificate_ReplacingInstalledCertificate(String name,
                                                             int
                                                             id)
        {
            super(name, id);
            return;
        }

    //
    // Overridable state transitions.
    //
        protected void Entry(MapCertFSM context)
        {
            // Reached whenever the certificate is valid and a keystore exists, whether or not a
            // certificate is pending.
            IInstallCertificate owner = context.getOwner();

            owner.uiShowReplaceInstalledCertificate();

            return;
        }

        protected void abandon(MapCertFSM context)
        {
            context.getState().Exit(context);
            context.setState(MapCertificate.Exiting);
            context.getState().Entry(context);

            return;
        }

        protected void succeed(MapCertFSM context)
        {
            IInstallCertificate owner = context.getOwner();

            // Same order as the other succeed handlers, so CertificateInstalled is entered even if
            // the save throws.
            context.getState().Exit(context);
            context.clearState();
            try
            {
                owner.savePendingCertificate();
            }
            finally
            {
                context.setState(MapCertificate.CertificateInstalled);
                context.getState().Entry(context);
            }

            return;
        }
    }

//---------------------------------------------------------------
// Class MapCertificate.Suspended
//

    private static final class MapCertificate_Suspended
        extends MapCertFSM.MapCertificate_Default
    {

    //-----------------------------------------------------------
    // Member methods.
    //

        private MapCertificate_Suspended(String name, int id)
        {
            super(name, id);
            return;
        }

    //
    // Overridable state transitions.
    //
        protected void start(MapCertFSM context)
        {
            IInstallCertificate owner = context.getOwner();

           // The checks run in order and the first match wins. Validity is tested first, so an
           // invalid certificate never reaches the keystore or pending queries.
           if (owner.isValidIncomingCertificate() == false)
          {
             context.getState().Exit(context);
            context.setState(MapCertificate.InvalidCertificate);
               context.getState().Entry(context);
         } 
          else if (owner.hasKeystore() == false && owner.hasPendingCertificate() == false)
          {
             // Example: a valid certificate with hasKeystore false and hasPendingCertificate false
             // gives InstallingFirstCertificate, whose Entry calls uiShowFirstCertificate.
             context.getState().Exit(context);
            context.setState(MapCertificate.InstallingFirstCertificate);
               context.getState().Entry(context);
         } 
          else if (owner.hasKeystore() == false && owner.hasPendingCertificate())
          {
             // Example: a valid certificate with hasKeystore false and hasPendingCertificate true
             // fails the previous branch on the pending test and lands here. Both queries are made
             // again for this branch, so each may be called twice during one start.
             context.getState().Exit(context);
            context.setState(MapCertificate.ReplacingFirstCertificate);
               context.getState().Entry(context);
         } 
          else
          {
             // Only a valid certificate with hasKeystore true reaches here. The && stops after
             // hasKeystore, so hasPendingCertificate is never called on this path.
             context.getState().Exit(context);
            context.setState(MapCertificate.ReplacingInstalledCertificate);
               context.getState().Entry(context);
         }

            return;
        }
    }
}
