/*
 * Runs the VPN start-up flow as a state machine built on the statemap library. Each public trigger
 * stores its name in mTransition, hands the call to the current state object and then resets the
 * name. The state objects are shared singletons kept in MapVpn. Each one overrides only the
 * triggers it accepts; any other trigger falls through to IVpnInitializationState.Default, which
 * throws. A typical transition calls Exit on the old state, runs owner actions, sets the new state
 * in a finally block and calls its Entry. The IVpnInitialization owner supplies every guard and
 * performs every side effect.
 */
package com.melletra.appcontrol.vpn;

import statemap.FSMContext;
import statemap.StateUndefinedException;


/**
 * Context that holds the current state, inherited from FSMContext, and the owner. Neither
 * constructor runs the start state's Entry; enterStartState does that.
 */
public class MapVpnFSM extends FSMContext {

  /**
   * Starts in Suspended, the only state that overrides start.
   */
  public MapVpnFSM(IVpnInitialization owner) {
    super(MapVpn.Suspended);
    _owner = owner;
  }

  /**
   * Starts in any given state, such as one saved earlier, without running its Entry.
   */
  public MapVpnFSM(IVpnInitialization owner, IVpnInitializationState initState) {
    super(initState);
    _owner = owner;
  }

  /**
   * Every trigger takes the same three steps: store its name so Default can report it, dispatch to
   * the current state, then reset the name to empty. If the state throws, the reset line is not
   * reached and mTransition keeps the trigger name.
   */
  public void abandon() {
    mTransition = "abandon";
    getState().abandon(this);
    mTransition = "";
    return;
  }

  /**
   * Handled only by InVpnAuthenticationChanged and InVpnConfigurationCreation, which both push
   * InFileSelection.
   */
  public void browseForFile() {
    mTransition = "browseForFile";
    getState().browseForFile(this);
    mTransition = "";
    return;
  }

  public void connected() {
    mTransition = "connected";
    getState().connected(this);
    mTransition = "";
    return;
  }

  /**
   * Handled by InAppPerpProcessing, InFileSelection and InConnectionPending; in any other state it
   * throws TransitionUndefinedException.
   */
  public void done() {
    mTransition = "done";
    getState().done(this);
    mTransition = "";
    return;
  }

  /**
   * Only InAuthentication overrides edit.
   */
  public void edit() {
    mTransition = "edit";
    getState().edit(this);
    mTransition = "";
    return;
  }

  /**
   * Runs only the current state's Entry action, without setting a transition name or changing the
   * state.
   */
  public void enterStartState() {
    getState().Entry(this);
    return;
  }

  public void fail() {
    mTransition = "fail";
    getState().fail(this);
    mTransition = "";
    return;
  }

  public void failSSO() {
    mTransition = "failSSO";
    getState().failSSO(this);
    mTransition = "";
    return;
  }

  /**
   * State objects use this to reach every guard and action, so it must be set before any trigger
   * reaches a state that calls the owner.
   */
  protected IVpnInitialization getOwner() {
    return _owner;
  }

  /**
   * Throws StateUndefinedException when mState is null instead of returning null, so the state
   * handlers can dereference the result directly.
   */
  public IVpnInitializationState getState() throws StateUndefinedException {
    if (mState == null) {
      throw(
          new statemap.StateUndefinedException());
    }

    return ((IVpnInitializationState) mState);
  }

  public void perp() {
    mTransition = "perp";
    getState().perp(this);
    mTransition = "";
    return;
  }

  /**
   * Overridden only by InVpnCredentialValidation and InCertEnrollment.
   */
  public void pincreated() {
    mTransition = "pincreated";
    getState().pincreated(this);
    mTransition = "";
    return;
  }

  /**
   * Overridden only by InAuthentication and Suspended.
   */
  public void recovery() {
    mTransition = "recovery";
    getState().recovery(this);
    mTransition = "";
    return;
  }

  /**
   * Only InVpnConfigurationNewPolicyDetected handles reload.
   */
  public void reload() {
    mTransition = "reload";
    getState().reload(this);
    mTransition = "";
    return;
  }

  /**
   * Most states accept resume, many by ignoring it. Running and Exiting do not override it, so
   * resume there throws TransitionUndefinedException.
   */
  public void resume() {
    mTransition = "resume";
    getState().resume(this);
    mTransition = "";
    return;
  }

  /**
   * Rejects null with a NullPointerException, so the state handlers can call owner methods without
   * checks; when it throws, the previous owner stays in place.
   */
  public void setOwner(IVpnInitialization owner) {
    if (owner != null) {
      _owner = owner;
    }
    else {
      throw(
          new NullPointerException(
            "null owner"));
    }

    return;
  }

  /**
   * Only Suspended overrides start, so calling it in any other state throws.
   */
  public void start() {
    mTransition = "start";
    getState().start(this);
    mTransition = "";
    return;
  }

  public void succeed() {
    mTransition = "succeed";
    getState().succeed(this);
    mTransition = "";
    return;
  }

  public void succeedSSO() {
    mTransition = "succeedSSO";
    getState().succeedSSO(this);
    mTransition = "";
    return;
  }

  public void timeout() {
    mTransition = "timeout";
    getState().timeout(this);
    mTransition = "";
    return;
  }

  /**
   * Only InTimeout overrides uisubmitted.
   */
  public void uisubmitted() {
    mTransition = "uisubmitted";
    getState().uisubmitted(this);
    mTransition = "";
    return;
  }

  /**
   * Only InVpnConfigurationCreation overrides validateVpnUserInput.
   */
  public void validateVpnUserInput() {
    mTransition = "validateVpnUserInput";
    getState().validateVpnUserInput(this);
    mTransition = "";
    return;
  }

  /**
   * Declared transient, so Java serialization of the context leaves it null; setOwner has to be
   * called again before the next trigger that reaches the owner.
   */
  private transient IVpnInitialization _owner;

  /**
   * Holds one shared instance of every state. The public states have ids 0 to 14 in declaration
   * order, and Default has -1. Because these are static, the same objects serve every MapVpnFSM,
   * so a state must not keep data for one machine.
   */
  abstract static class MapVpn {
    public static final MapVpn_Suspended Suspended = new MapVpn_Suspended("MapVpn.Suspended", 0);
    public static final MapVpn_InAppPerpProcessing InAppPerpProcessing = new MapVpn_InAppPerpProcessing("MapVpn.InAppPerpProcessing", 1);
    public static final MapVpn_InCertEnrollment InCertEnrollment = new MapVpn_InCertEnrollment("MapVpn.InCertEnrollment", 2);
    public static final MapVpn_InTimeout InTimeout = new MapVpn_InTimeout("MapVpn.InTimeout", 3);
    public static final MapVpn_InUpgradeFromPinPolicy InUpgradeFromPinPolicy = new MapVpn_InUpgradeFromPinPolicy("MapVpn.InUpgradeFromPinPolicy", 4);
    public static final MapVpn_InVpnConfigurationCreation InVpnConfigurationCreation = new MapVpn_InVpnConfigurationCreation("MapVpn.InVpnConfigurationCreation", 5);
    public static final MapVpn_InVpnInitialConnection InVpnInitialConnection = new MapVpn_InVpnInitialConnection("MapVpn.InVpnInitialConnection", 6);
    public static final MapVpn_InVpnConfigurationNewPolicyDetected InVpnConfigurationNewPolicyDetected = new MapVpn_InVpnConfigurationNewPolicyDetected("MapVpn.InVpnConfigurationNewPolicyDetected", 7);
    public static final MapVpn_InAuthentication InAuthentication = new MapVpn_InAuthentication("MapVpn.InAuthentication", 8);
    public static final MapVpn_InVpnCredentialValidation InVpnCredentialValidation = new MapVpn_InVpnCredentialValidation("MapVpn.InVpnCredentialValidation", 9);
    public static final MapVpn_InVpnAuthenticationChanged InVpnAuthenticationChanged = new MapVpn_InVpnAuthenticationChanged("MapVpn.InVpnAuthenticationChanged", 10);
    public static final MapVpn_InFileSelection InFileSelection = new MapVpn_InFileSelection("MapVpn.InFileSelection", 11);
    public static final MapVpn_InConnectionPending InConnectionPending = new MapVpn_InConnectionPending("MapVpn.InConnectionPending", 12);
    public static final MapVpn_Exiting Exiting = new MapVpn_Exiting("MapVpn.Exiting", 13);
    public static final MapVpn_Running Running = new MapVpn_Running("MapVpn.Running", 14);
    private static final MapVpn_Default Default = new MapVpn_Default("MapVpn.Default", -1);

  }

  /**
   * Waits for the first connection after a configuration is entered. connected stores the keystore
   * and moves to InConnectionPending; fail and timeout reject the settings and return to
   * configuration creation.
   */
  private static final class MapVpn_InVpnInitialConnection extends MapVpn_Default {
    private MapVpn_InVpnInitialConnection(String name, int id) {
      super(name, id);
    }

    protected void abandon(MapVpnFSM context) {
      IVpnInitialization owner = context.getOwner();

      // Exit runs first, against the state being left. The owner actions then run between
      // clearState and setState, and the finally block installs Exiting and runs its Entry even
      // when an action throws.
      context.getState().Exit(context);
      context.clearState();
      try {
        owner.doCancelVpnClient();
        owner.doApplicationShutdown();
      }
      finally {
        context.setState(MapVpn.Exiting);
        context.getState().Entry(context);
      }
      return;
    }

    protected void connected(MapVpnFSM context) {
      IVpnInitialization owner = context.getOwner();

      context.getState().Exit(context);
      context.clearState();
      try {
        // The keystore step runs first. If it throws, doApplicationStartup is skipped, but the
        // finally block still moves to InConnectionPending.
        owner.createOrUpdateKeystore();
        owner.doApplicationStartup();
      }
      finally {
        context.setState(MapVpn.InConnectionPending);
        context.getState().Entry(context);
      }
      return;
    }

    protected void fail(MapVpnFSM context) {
      IVpnInitialization owner = context.getOwner();

      context.getState().Exit(context);
      context.clearState();
      try {
        owner.rejectVpnUserSettings();
      }
      finally {
        context.setState(MapVpn.InVpnConfigurationCreation);
        context.getState().Entry(context);
      }
      return;
    }

    /**
     * Overrides the default so that resume is accepted here and does nothing.
     */
    protected void resume(MapVpnFSM context) {
      return;
    }

    protected void timeout(MapVpnFSM context) {
      IVpnInitialization owner = context.getOwner();

      context.getState().Exit(context);
      context.clearState();
      try {
        owner.rejectVpnUserSettings();
      }
      finally {
        context.setState(MapVpn.InVpnConfigurationCreation);
        context.getState().Entry(context);
      }
      return;
    }
  }

  /**
   * Waits for the user's credentials or an SSO result.
   */
  private static final class MapVpn_InAuthentication extends MapVpn_Default {
    private MapVpn_InAuthentication(String name, int id) {
      super(name, id);
    }

    /**
     * Runs on every transition into InAuthentication and clears the owner's error message.
     * Internal transitions that restore nextState skip Exit and Entry, so a message set by
     * rejectKeystoreCredentials in fail stays visible.
     */
    protected void Entry(MapVpnFSM context) {
      IVpnInitialization owner = context.getOwner();
      owner.resetErrorMessage();
      return;
    }

    protected void abandon(MapVpnFSM context) {
      IVpnInitialization owner = context.getOwner();

      context.getState().Exit(context);
      context.clearState();
      try {
        owner.doApplicationShutdown();
      }
      finally {
        context.setState(MapVpn.Exiting);
        context.getState().Entry(context);
      }
      return;
    }

    protected void edit(MapVpnFSM context) {
      IVpnInitialization owner = context.getOwner();

      context.getState().Exit(context);
      context.clearState();
      try {
        owner.uiShowEditSettings();
      }
      finally {
        context.setState(MapVpn.InVpnAuthenticationChanged);
        context.getState().Entry(context);
      }
      return;
    }

    /**
     * Guards are tried in order. An Atlas gateway with a cached candidate credential retries the
     * connection. If too many keystore attempts have been made, the machine ends in Exiting.
     * Otherwise the credentials are rejected and the state is kept. For example, with
     * isAtlasGateway false and hasTooManyKeystoreAuthenticationAttempts false, only the last
     * branch runs.
     */
    protected void fail(MapVpnFSM context) {
      IVpnInitialization owner = context.getOwner();

      if (owner.isAtlasGateway() && owner.hasCachedCandidateCredentialForAtlas()) {
        context.getState().Exit(context);
        context.clearState();
        try {
          owner.doVpnConnectionFromCredentials();
        }
        finally {
          context.setState(MapVpn.InVpnCredentialValidation);
          context.getState().Entry(context);
        }
      }
      else if (owner.hasTooManyKeystoreAuthenticationAttempts()) {
        context.getState().Exit(context);
        context.clearState();
        try {
          owner.rejectTooManyAuthenticationAttempts();
        }
        finally {
          context.setState(MapVpn.Exiting);
          context.getState().Entry(context);
        }
      }
      else {
        // Internal transition: the current state is saved, cleared while the action runs, then
        // restored in the finally block, and neither Exit nor Entry runs.
        IVpnInitializationState nextState =
            context.getState();

        context.clearState();
        try {
          owner.rejectKeystoreCredentials();
        }
        finally {
          context.setState(nextState);
        }
      }
      return;
    }

    /**
     * failSSO and perp are accepted and ignored while credentials are awaited.
     */
    protected void failSSO(MapVpnFSM context) {
      return;
    }

    protected void perp(MapVpnFSM context) {
      return;
    }

    /**
     * Asks for a connection from the injected profile but stays in InAuthentication as an internal
     * transition.
     */
    protected void recovery(MapVpnFSM context) {
      IVpnInitialization owner = context.getOwner();
      IVpnInitializationState nextState =
          context.getState();

      context.clearState();
      try {
        owner.doVpnConnectionFromInjectedProfile();
      }
      finally {
        context.setState(nextState);
      }
      return;
    }

    /**
     * Retries SSO only when a keystore exists, is not authenticated and SSO is active. In any
     * other case resume does nothing and the state is unchanged.
     */
    protected void resume(MapVpnFSM context) {
      IVpnInitialization owner = context.getOwner();

      if (owner.hasKeystore() && !owner.isKeystoreAuthenticated() && owner.isSSOActive()) {
        IVpnInitializationState nextState =
            context.getState();

        context.clearState();
        try {
          owner.attemptSSO();
        }
        finally {
          context.setState(nextState);
        }
      }
      return;
    }

    /**
     * Both branches create the SSO ticket first. A non-Atlas gateway with new VPN settings then
     * shows the new policy and waits; every other case connects at once. For example, an Atlas
     * gateway with new settings takes the else branch, because the first test requires
     * !isAtlasGateway().
     */
    protected void succeed(MapVpnFSM context) {
      IVpnInitialization owner = context.getOwner();

      if (!owner.isAtlasGateway() && owner.hasNewVpnSettings()) {
        context.getState().Exit(context);
        context.clearState();
        try {
          owner.postAuthenticationCreateSSOTicketIfSSO();
          owner.uiShowNewPolicySettings();
        }
        finally {
          context.setState(MapVpn.InVpnConfigurationNewPolicyDetected);
          context.getState().Entry(context);
        }
      }
      else {
        context.getState().Exit(context);
        context.clearState();
        try {
          owner.postAuthenticationCreateSSOTicketIfSSO();
          owner.doVpnConnectionFromCredentials();
        }
        finally {
          context.setState(MapVpn.InVpnCredentialValidation);
          context.getState().Entry(context);
        }
      }
      return;
    }

    /**
     * An SSO success skips the ticket step that succeed performs and connects straight away.
     */
    protected void succeedSSO(MapVpnFSM context) {
      IVpnInitialization owner = context.getOwner();

      context.getState().Exit(context);
      context.clearState();
      try {
        owner.doVpnConnectionFromCredentials();
      }
      finally {
        context.setState(MapVpn.InVpnCredentialValidation);
        context.getState().Entry(context);
      }
      return;
    }
  }

  /**
   * Waits for the VPN connection made from stored credentials.
   */
  private static final class MapVpn_InVpnCredentialValidation extends MapVpn_Default {
    private MapVpn_InVpnCredentialValidation(String name, int id) {
      super(name, id);
    }

    /**
     * Clears the error message on each entry, for example after timeout or fail send the machine
     * back here.
     */
    protected void Entry(MapVpnFSM context) {
      IVpnInitialization owner = context.getOwner();
      owner.resetErrorMessage();
      return;
    }

    protected void abandon(MapVpnFSM context) {
      IVpnInitialization owner = context.getOwner();

      context.getState().Exit(context);
      context.clearState();
      try {
        owner.doCancelVpnClient();
        owner.doApplicationShutdown();
      }
      finally {
        context.setState(MapVpn.Exiting);
        context.getState().Entry(context);
      }
      return;
    }

    /**
     * When a PIN still has to be created, the connection is cancelled and PIN creation starts
     * while the state is kept; pincreated then reconnects. Otherwise startup runs and the machine
     * goes straight to Running, whereas the other connected handlers go to InConnectionPending.
     */
    protected void connected(MapVpnFSM context) {
      IVpnInitialization owner = context.getOwner();

      if (owner.needsPinCreation()) {
        IVpnInitializationState nextState =
            context.getState();

        context.clearState();
        try {
          owner.cancelCurrentConnection();
          owner.doCreateInitialPin();
        }
        finally {
          context.setState(nextState);
        }
      }
      else {
        context.getState().Exit(context);
        context.clearState();
        try {
          owner.doApplicationStartup();
        }
        finally {
          context.setState(MapVpn.Running);
          context.getState().Entry(context);
        }
      }
      return;
    }

    /**
     * An Atlas gateway with a cached candidate credential cancels the connection, drops the cached
     * credential and asks again in InAuthentication. Every other failure is shown as a changed VPN
     * password and leads to InVpnAuthenticationChanged.
     */
    protected void fail(MapVpnFSM context) {
      IVpnInitialization owner = context.getOwner();

      if (owner.isAtlasGateway() && owner.hasCachedCandidateCredentialForAtlas()) {
        context.getState().Exit(context);
        context.clearState();
        try {
          owner.cancelCurrentConnection();
          owner.clearCachedCandidateCredentialForAtlas();
          owner.uiAtlasReEnterCredentials();
        }
        finally {
          context.setState(MapVpn.InAuthentication);
          context.getState().Entry(context);
        }
      }
      else {
        context.getState().Exit(context);
        context.clearState();
        try {
          owner.uiShowVpnPasswordChanged();
        }
        finally {
          context.setState(MapVpn.InVpnAuthenticationChanged);
          context.getState().Entry(context);
        }
      }
      return;
    }

    /**
     * Without valid client certificates the machine moves to InCertEnrollment. With valid
     * certificates neither branch matches and perp does nothing.
     */
    protected void perp(MapVpnFSM context) {
      IVpnInitialization owner = context.getOwner();

      if (!owner.hasValidClientCerts()) {
        context.getState().Exit(context);
        // A transition with no owner action sets the new state directly, without clearState or
        // try/finally.
        context.setState(MapVpn.InCertEnrollment);
        context.getState().Entry(context);
      }
      else if (!owner.hasValidClientCerts()) {
        super.perp(context);
      }
      return;
    }

    /**
     * Internal transition: once the PIN exists it creates the SSO ticket and reconnects, staying
     * here so the next connected goes through the needsPinCreation check again.
     */
    protected void pincreated(MapVpnFSM context) {
      IVpnInitialization owner = context.getOwner();
      IVpnInitializationState nextState =
          context.getState();

      context.clearState();
      try {
        owner.postAuthenticationCreateSSOTicketIfSSO();
        owner.doVpnConnectionFromCredentials();
      }
      finally {
        context.setState(nextState);
      }
      return;
    }

    protected void resume(MapVpnFSM context) {
      return;
    }

    /**
     * Falls back to InAuthentication with no owner action; Entry there clears the error message.
     */
    protected void timeout(MapVpnFSM context) {
      context.getState().Exit(context);
      context.setState(MapVpn.InAuthentication);
      context.getState().Entry(context);
      return;
    }
  }

  /**
   * Entered from Suspended on perp. connected returns control to the app while the state is kept,
   * and done moves to Running.
   */
  private static final class MapVpn_InAppPerpProcessing extends MapVpn_Default {
    private MapVpn_InAppPerpProcessing(String name, int id) {
      super(name, id);
    }

    protected void connected(MapVpnFSM context) {
      IVpnInitialization owner = context.getOwner();
      IVpnInitializationState nextState =
          context.getState();

      context.clearState();
      try {
        owner.finishAndReturnToApp();
      }
      finally {
        context.setState(nextState);
      }
      return;
    }

    protected void done(MapVpnFSM context) {
      context.getState().Exit(context);
      context.setState(MapVpn.Running);
      context.getState().Entry(context);
      return;
    }

    protected void perp(MapVpnFSM context) {
      return;
    }

    /**
     * Internal transition that lets the owner rewind if something changed during processing; the
     * state stays InAppPerpProcessing.
     */
    protected void resume(MapVpnFSM context) {
      IVpnInitialization owner = context.getOwner();
      IVpnInitializationState nextState =
          context.getState();

      context.clearState();
      try {
        owner.rewindIfStateChangedWhileInAppPerpProcessing();
      }
      finally {
        context.setState(nextState);
      }
      return;
    }
  }

  /**
   * Start state. It decides the first real state from the owner's keystore, SSO and timeout
   * status.
   */
  private static final class MapVpn_Suspended extends MapVpn_Default {
    private MapVpn_Suspended(String name, int id) {
      super(name, id);
    }

    /**
     * A failed SSO falls back to manual credential entry in InAuthentication.
     */
    protected void failSSO(MapVpnFSM context) {
      IVpnInitialization owner = context.getOwner();

      context.getState().Exit(context);
      context.clearState();
      try {
        owner.uiEnterCredentials();
      }
      finally {
        context.setState(MapVpn.InAuthentication);
        context.getState().Entry(context);
      }
      return;
    }

    protected void perp(MapVpnFSM context) {
      context.getState().Exit(context);
      context.setState(MapVpn.InAppPerpProcessing);
      context.getState().Entry(context);
      return;
    }

    /**
     * An Atlas gateway reconnects from the injected profile and waits in InAuthentication; any
     * other gateway opens the settings editor in InVpnAuthenticationChanged.
     */
    protected void recovery(MapVpnFSM context) {
      IVpnInitialization owner = context.getOwner();

      if (owner.isAtlasGateway()) {
        context.getState().Exit(context);
        context.clearState();
        try {
          owner.doVpnConnectionFromInjectedProfile();
        }
        finally {
          context.setState(MapVpn.InAuthentication);
          context.getState().Entry(context);
        }
      }
      else {
        context.getState().Exit(context);
        context.clearState();
        try {
          owner.uiShowEditSettings();
        }
        finally {
          context.setState(MapVpn.InVpnAuthenticationChanged);
          context.getState().Entry(context);
        }
      }
      return;
    }

    protected void resume(MapVpnFSM context) {
      return;
    }

    /**
     * Guards are tested from top to bottom and the first match wins. A pending resumed connection
     * beats everything. Without a keystore, cert enrollment mode leads to InCertEnrollment and
     * anything else to configuration creation. An unauthenticated keystore with SSO active tries
     * SSO and stays Suspended. An authenticated keystore connects, and the rest ask for
     * credentials.
     */
    protected void start(MapVpnFSM context) {
      IVpnInitialization owner = context.getOwner();

      if (owner.isResumeConnectionPending())
      {
        context.getState().Exit(context);
        context.clearState();
        try {
          owner.uiResumeConnectionPending();
        }
        finally {
          context.setState(MapVpn.InConnectionPending);
          context.getState().Entry(context);
        }
      }
      else if (!owner.hasKeystore() && owner.atlasCertEnrollmentMode())
      {
        context.getState().Exit(context);
        context.clearState();
        try {
          owner.uiInitiateEnrollment();
        }
        finally {
          context.setState(MapVpn.InCertEnrollment);
          context.getState().Entry(context);
        }
      }
      else if (!owner.hasKeystore()) {
        context.getState().Exit(context);
        context.clearState();
        try {
          owner.uiCreateConfig();
        }
        finally {
          context.setState(MapVpn.InVpnConfigurationCreation);
          context.getState().Entry(context);
        }
      }
      else if (owner.hasKeystore() && !owner.isKeystoreAuthenticated() && owner.isSSOActive()) {
        // Stays Suspended during the SSO attempt; this state's succeedSSO and failSSO handlers
        // then choose the next state.
        IVpnInitializationState nextState =
            context.getState();

        context.clearState();
        try {
          owner.attemptSSO();
        }
        finally {
          context.setState(nextState);
        }
      }
      else if (owner.isKeystoreAuthenticated()) {
        context.getState().Exit(context);
        context.clearState();
        try {
          owner.doVpnConnectionFromCredentials();
        }
        finally {
          context.setState(MapVpn.InVpnCredentialValidation);
          context.getState().Entry(context);
        }
      }
      else {
        context.getState().Exit(context);
        context.clearState();
        try {
          owner.uiEnterCredentials();
        }
        finally {
          context.setState(MapVpn.InAuthentication);
          context.getState().Entry(context);
        }
      }
      return;
    }

    /**
     * An expired inactivity timeout sends the user to InTimeout instead of connecting; otherwise
     * the machine connects and waits in InVpnCredentialValidation.
     */
    protected void succeedSSO(MapVpnFSM context) {
      IVpnInitialization owner = context.getOwner();

      if (owner.hasInactivityTimeoutExpired()) {
        context.getState().Exit(context);
        context.clearState();
        try {
          owner.uiTimeout();
        }
        finally {
          context.setState(MapVpn.InTimeout);
          context.getState().Entry(context);
        }
      }
      else if (!owner.hasInactivityTimeoutExpired()) {
        context.getState().Exit(context);
        context.clearState();
        try {
          owner.doVpnConnectionFromCredentials();
        }
        finally {
          context.setState(MapVpn.InVpnCredentialValidation);
          context.getState().Entry(context);
        }
      }
      else {
        super.succeedSSO(context);
      }
      return;
    }

    /**
     * Acts only when the keystore is unlocked. Otherwise super.timeout reaches
     * IVpnInitializationState.Default and throws TransitionUndefinedException.
     */
    protected void timeout(MapVpnFSM context) {
      IVpnInitialization owner = context.getOwner();

      if (owner.isKeystoreUnlocked()) {
        context.getState().Exit(context);
        context.clearState();
        try {
          owner.uiTimeout();
        }
        finally {
          context.setState(MapVpn.InTimeout);
          context.getState().Entry(context);
        }
      }
      else {
        super.timeout(context);
      }
      return;
    }
  }

  /**
   * Shown after inactivity; the user must re-enter credentials before returning to Running.
   */
  private static final class MapVpn_InTimeout extends MapVpn_Default {
    private MapVpn_InTimeout(String name, int id) {
      super(name, id);
    }

    /**
     * Sends the app to the background rather than shutting it down, then enters Exiting.
     */
    protected void abandon(MapVpnFSM context) {
      IVpnInitialization owner = context.getOwner();

      context.getState().Exit(context);
      context.clearState();
      try {
        owner.doSendApplicationBackground();
      }
      finally {
        context.setState(MapVpn.Exiting);
        context.getState().Entry(context);
      }
      return;
    }

    /**
     * Internal transition: a wrong credential is rejected and the timeout screen stays.
     */
    protected void fail(MapVpnFSM context) {
      IVpnInitialization owner = context.getOwner();
      IVpnInitializationState nextState =
          context.getState();

      context.clearState();
      try {
        owner.rejectKeystoreCredentials();
      }
      finally {
        context.setState(nextState);
      }
      return;
    }

    protected void perp(MapVpnFSM context) {
      return;
    }

    /**
     * Returns to Running only while the inactivity timeout has not expired; once it has expired,
     * resume leaves the state as it is.
     */
    protected void resume(MapVpnFSM context) {
      IVpnInitialization owner = context.getOwner();

      if (!owner.hasInactivityTimeoutExpired()) {
        if (!owner.hasInactivityTimeoutExpired()) {
          context.getState().Exit(context);
          context.clearState();
          try {
            owner.doApplicationResumeFromTimeout();
          }
          finally {
            context.setState(MapVpn.Running);
            context.getState().Entry(context);
          }
        }
        else {
          super.resume(context);
        }
      }
      return;
    }

    /**
     * After credentials are accepted, a tunnel that is down is reconnected through
     * InVpnCredentialValidation, and a tunnel that is up resumes straight into Running.
     */
    protected void succeed(MapVpnFSM context) {
      IVpnInitialization owner = context.getOwner();

      if (!owner.isTunnelUp()) {
        context.getState().Exit(context);
        context.clearState();
        try {
          owner.doVpnConnectionFromCredentials();
        }
        finally {
          context.setState(MapVpn.InVpnCredentialValidation);
          context.getState().Entry(context);
        }
      }
      else {
        context.getState().Exit(context);
        context.clearState();
        try {
          owner.doApplicationResumeFromTimeout();
        }
        finally {
          context.setState(MapVpn.Running);
          context.getState().Entry(context);
        }
      }
      return;
    }

    /**
     * With the tunnel up, validateUserCredentialForTimeout runs and the state stays InTimeout, so
     * this state's succeed and fail handlers decide what follows. With the tunnel down,
     * doVpnConnection starts a connection and the machine moves to InVpnCredentialValidation.
     */
    protected void uisubmitted(MapVpnFSM context) {
      IVpnInitialization owner = context.getOwner();

      if (owner.isTunnelUp()) {
        IVpnInitializationState nextState =
            context.getState();

        context.clearState();
        try {
          owner.validateUserCredentialForTimeout();
        }
        finally {
          context.setState(nextState);
        }
      }
      else if (!owner.isTunnelUp()) {
        context.getState().Exit(context);
        context.clearState();
        try {
          owner.doVpnConnection();
        }
        finally {
          context.setState(MapVpn.InVpnCredentialValidation);
          context.getState().Entry(context);
        }
      }
      else {
        super.uisubmitted(context);
      }
      return;
    }
  }

  /**
   * Lets the user edit settings or a changed password and reconnect.
   */
  private static final class MapVpn_InVpnAuthenticationChanged extends MapVpn_Default {
    private MapVpn_InVpnAuthenticationChanged(String name, int id) {
      super(name, id);
    }

    protected void abandon(MapVpnFSM context) {
      IVpnInitialization owner = context.getOwner();

      context.getState().Exit(context);
      context.clearState();
      try {
        owner.doCancelVpnClient();
        owner.doApplicationShutdown();
      }
      finally {
        context.setState(MapVpn.Exiting);
        context.getState().Entry(context);
      }
      return;
    }

    /**
     * pushState keeps this state on the context's stack without calling its Exit, so
     * InFileSelection.done can popState back here.
     */
    protected void browseForFile(MapVpnFSM context) {
      context.pushState(MapVpn.InFileSelection);
      context.getState().Entry(context);
      return;
    }

    protected void connected(MapVpnFSM context) {
      IVpnInitialization owner = context.getOwner();

      context.getState().Exit(context);
      context.clearState();
      try {
        // The new password goes into the keystore before startup. If that throws, startup is
        // skipped, but the finally block still enters InConnectionPending.
        owner.updateKeystoreWithNewPassword();
        owner.doApplicationStartup();
      }
      finally {
        context.setState(MapVpn.InConnectionPending);
        context.getState().Entry(context);
      }
      return;
    }

    /**
     * fail and timeout both reject the entered credentials and keep this state, so the user can
     * try again.
     */
    protected void fail(MapVpnFSM context) {
      IVpnInitialization owner = context.getOwner();
      IVpnInitializationState nextState =
          context.getState();

      context.clearState();
      try {
        owner.rejectVpnUserCredentials();
      }
      finally {
        context.setState(nextState);
      }
      return;
    }

    protected void resume(MapVpnFSM context) {
      return;
    }

    protected void timeout(MapVpnFSM context) {
      IVpnInitialization owner = context.getOwner();
      IVpnInitializationState nextState =
          context.getState();

      context.clearState();
      try {
        owner.rejectVpnUserCredentials();
      }
      finally {
        context.setState(nextState);
      }
      return;
    }
  }

  /**
   * Pushed on top of InVpnAuthenticationChanged or InVpnConfigurationCreation while a file is
   * chosen; abandon and resume do nothing here.
   */
  private static final class MapVpn_InFileSelection extends MapVpn_Default {
    private MapVpn_InFileSelection(String name, int id) {
      super(name, id);
    }

    protected void abandon(MapVpnFSM context) {
      return;
    }

    /**
     * Runs this state's Exit and then pops back to the state that pushed it; no Entry runs on the
     * restored state.
     */
    protected void done(MapVpnFSM context) {
      context.getState().Exit(context);
      context.popState();
      return;
    }

    protected void resume(MapVpnFSM context) {
      return;
    }
  }

  /**
   * Reached when authentication reports new VPN settings. reload starts a new configuration, and
   * abandon shuts the app down.
   */
  private static final class MapVpn_InVpnConfigurationNewPolicyDetected extends MapVpn_Default {
    private MapVpn_InVpnConfigurationNewPolicyDetected(String name, int id) {
      super(name, id);
    }

    protected void abandon(MapVpnFSM context) {
      IVpnInitialization owner = context.getOwner();

      context.getState().Exit(context);
      context.clearState();
      try {
        owner.doApplicationShutdown();
      }
      finally {
        context.setState(MapVpn.Exiting);
        context.getState().Entry(context);
      }
      return;
    }

    protected void reload(MapVpnFSM context) {
      IVpnInitialization owner = context.getOwner();

      context.getState().Exit(context);
      context.clearState();
      try {
        owner.uiNewConfig();
      }
      finally {
        context.setState(MapVpn.InVpnConfigurationCreation);
        context.getState().Entry(context);
      }
      return;
    }

    protected void resume(MapVpnFSM context) {
      return;
    }
  }

  /**
   * Waits after startup until done moves the machine to Running.
   */
  private static final class MapVpn_InConnectionPending extends MapVpn_Default {
    private MapVpn_InConnectionPending(String name, int id) {
      super(name, id);
    }

    protected void done(MapVpnFSM context) {
      context.getState().Exit(context);
      context.setState(MapVpn.Running);
      context.getState().Entry(context);
      return;
    }

    protected void resume(MapVpnFSM context) {
      return;
    }
  }

  /**
   * Final state. abandon is accepted and ignored, so a repeated abandon does not throw.
   */
  private static final class MapVpn_Exiting extends MapVpn_Default {
    private MapVpn_Exiting(String name, int id) {
      super(name, id);
    }

    protected void Entry(MapVpnFSM context) {
      IVpnInitialization owner = context.getOwner();
      owner.resetErrorMessage();
      return;
    }

    protected void abandon(MapVpnFSM context) {
      return;
    }
  }

  /**
   * Collects the VPN configuration and can push a file picker.
   */
  private static final class MapVpn_InVpnConfigurationCreation extends MapVpn_Default {
    private MapVpn_InVpnConfigurationCreation(String name, int id) {
      super(name, id);
    }

    protected void abandon(MapVpnFSM context) {
      IVpnInitialization owner = context.getOwner();

      context.getState().Exit(context);
      context.clearState();
      try {
        owner.doApplicationShutdown();
      }
      finally {
        context.setState(MapVpn.Exiting);
        context.getState().Entry(context);
      }
      return;
    }

    protected void browseForFile(MapVpnFSM context) {
      context.pushState(MapVpn.InFileSelection);
      context.getState().Entry(context);
      return;
    }

    protected void resume(MapVpnFSM context) {
      return;
    }

    /**
     * Moves on to the first connection attempt without calling the owner.
     */
    protected void validateVpnUserInput(MapVpnFSM context) {
      context.getState().Exit(context);
      context.setState(MapVpn.InVpnInitialConnection);
      context.getState().Entry(context);
      return;
    }
  }

  /**
   * fail rejects keystore credentials and keeps the state, succeed starts configuration creation,
   * and abandon shuts the app down.
   */
  private static final class MapVpn_InUpgradeFromPinPolicy extends MapVpn_Default {
    private MapVpn_InUpgradeFromPinPolicy(String name, int id) {
      super(name, id);
    }

    protected void abandon(MapVpnFSM context) {
      IVpnInitialization owner = context.getOwner();

      context.getState().Exit(context);
      context.clearState();
      try {
        owner.doApplicationShutdown();
      }
      finally {
        context.setState(MapVpn.Exiting);
        context.getState().Entry(context);
      }
      return;
    }

    protected void fail(MapVpnFSM context) {
      IVpnInitialization owner = context.getOwner();
      IVpnInitializationState nextState =
          context.getState();

      context.clearState();
      try {
        owner.rejectKeystoreCredentials();
      }
      finally {
        context.setState(nextState);
      }
      return;
    }

    protected void resume(MapVpnFSM context) {
      return;
    }

    protected void succeed(MapVpnFSM context) {
      IVpnInitialization owner = context.getOwner();

      context.getState().Exit(context);
      context.clearState();
      try {
        owner.uiCreateConfig();
      }
      finally {
        context.setState(MapVpn.InVpnConfigurationCreation);
        context.getState().Entry(context);
      }
      return;
    }
  }

  /**
   * Steady state after a successful connection. Only abandon is accepted, and it does nothing.
   */
  private static final class MapVpn_Running extends MapVpn_Default {
    private MapVpn_Running(String name, int id) {
      super(name, id);
    }

    protected void Entry(MapVpnFSM context) {
      IVpnInitialization owner = context.getOwner();
      owner.resetErrorMessage();
      return;
    }

    protected void abandon(MapVpnFSM context) {
      return;
    }
  }

  /**
   * Handles client certificate enrollment and then continues like credential validation.
   */
  private static final class MapVpn_InCertEnrollment extends MapVpn_Default {
    private MapVpn_InCertEnrollment(String name, int id) {
      super(name, id);
    }

    protected void connected(MapVpnFSM context) {
      IVpnInitialization owner = context.getOwner();

      // Same PIN check as InVpnCredentialValidation.connected, but without a PIN the machine goes
      // to InConnectionPending rather than Running.
      if (owner.needsPinCreation()) {
        IVpnInitializationState nextState =
            context.getState();

        context.clearState();
        try {
          owner.cancelCurrentConnection();
          owner.doCreateInitialPin();
        }
        finally {
          context.setState(nextState);
        }
      }
      else {
        context.getState().Exit(context);
        context.clearState();
        try {
          owner.doApplicationStartup();
        }
        finally {
          context.setState(MapVpn.InConnectionPending);
          context.getState().Entry(context);
        }
      }
      return;
    }

    /**
     * Cancels the current connection before asking for manual credentials.
     */
    protected void failSSO(MapVpnFSM context) {
      IVpnInitialization owner = context.getOwner();

      context.getState().Exit(context);
      context.clearState();
      try {
        owner.cancelCurrentConnection();
        owner.uiEnterCredentials();
      }
      finally {
        context.setState(MapVpn.InAuthentication);
        context.getState().Entry(context);
      }
      return;
    }

    protected void perp(MapVpnFSM context) {
      return;
    }

    protected void pincreated(MapVpnFSM context) {
      IVpnInitialization owner = context.getOwner();

      context.getState().Exit(context);
      context.clearState();
      try {
        owner.postAuthenticationCreateSSOTicketIfSSO();
        owner.doVpnConnectionFromCredentials();
      }
      finally {
        context.setState(MapVpn.InVpnCredentialValidation);
        context.getState().Entry(context);
      }
      return;
    }

    /**
     * Returns at once without a keystore. Otherwise it tries SSO or reconnects, depending on
     * authentication. For example, a keystore that is not authenticated while SSO is inactive
     * matches neither branch and reaches super.resume, which throws TransitionUndefinedException.
     */
    protected void resume(MapVpnFSM context) {
      IVpnInitialization owner = context.getOwner();

      if (!owner.hasKeystore()) {
        return;
      }
      else if (owner.hasKeystore() && !owner.isKeystoreAuthenticated() && owner.isSSOActive()) {
        IVpnInitializationState nextState =
            context.getState();

        context.clearState();
        try {
          owner.attemptSSO();
        }
        finally {
          context.setState(nextState);
        }
      }
      else if (owner.hasKeystore() && owner.isKeystoreAuthenticated()) {
        context.getState().Exit(context);
        context.clearState();
        try {
          owner.cancelCurrentConnection();
          owner.doVpnConnectionFromCredentials();
        }
        finally {
          context.setState(MapVpn.InVpnCredentialValidation);
          context.getState().Entry(context);
        }
      }
      else {
        super.resume(context);
      }
    }

    /**
     * Cancels the current connection before reconnecting from credentials.
     */
    protected void succeedSSO(MapVpnFSM context) {
      IVpnInitialization owner = context.getOwner();

      context.getState().Exit(context);
      context.clearState();
      try {
        owner.cancelCurrentConnection();
        owner.doVpnConnectionFromCredentials();
      }
      finally {
        context.setState(MapVpn.InVpnCredentialValidation);
        context.getState().Entry(context);
      }
      return;
    }
  }

  /**
   * Common parent of every concrete state. It adds nothing, so a trigger a state does not override
   * reaches IVpnInitializationState and throws.
   */
  protected static class MapVpn_Default extends IVpnInitializationState {
    protected MapVpn_Default(String name, int id) {
      super(name, id);
    }
  }

  /**
   * Base of all states: Entry and Exit do nothing, and every trigger calls Default.
   */
  public abstract static class IVpnInitializationState extends statemap.State {
    protected IVpnInitializationState(String name, int id) {
      super(name, id);
    }

    /**
     * The message uses the name stored in mTransition before dispatch. For example, start sent
     * while in Running produces "State: MapVpn.Running, Transition: start".
     */
    protected void Default(MapVpnFSM context) {
      throw(
          new statemap.TransitionUndefinedException(
            "State: " + context.getState().getName() + ", Transition: " + context.getTransition()));
    }

    /**
     * Overridden only by InAuthentication, InVpnCredentialValidation, Exiting and Running.
     */
    protected void Entry(MapVpnFSM context) {
      return;
    }

    /**
     * No state overrides Exit, so every Exit call in the transitions above runs this empty body.
     */
    protected void Exit(MapVpnFSM context) {
      return;
    }

    protected void abandon(MapVpnFSM context) {
      Default(context);
      return;
    }

    protected void browseForFile(MapVpnFSM context) {
      Default(context);
      return;
    }

    protected void connected(MapVpnFSM context) {
      Default(context);
      return;
    }

    protected void done(MapVpnFSM context) {
      Default(context);
      return;
    }

    protected void edit(MapVpnFSM context) {
      Default(context);
      return;
    }

    protected void fail(MapVpnFSM context) {
      Default(context);
      return;
    }

    protected void failSSO(MapVpnFSM context) {
      Default(context);
      return;
    }

    protected void perp(MapVpnFSM context) {
      Default(context);
      return;
    }

    protected void pincreated(MapVpnFSM context) {
      Default(context);
      return;
    }

    protected void recovery(MapVpnFSM context) {
      Default(context);
      return;
    }

    protected void reload(MapVpnFSM context) {
      Default(context);
      return;
    }

    protected void resume(MapVpnFSM context) {
      Default(context);
      return;
    }

    protected void start(MapVpnFSM context) {
      Default(context);
      return;
    }

    protected void succeed(MapVpnFSM context) {
      Default(context);
      return;
    }

    protected void succeedSSO(MapVpnFSM context) {
      Default(context);
      return;
    }

    protected void timeout(MapVpnFSM context) {
      Default(context);
      return;
    }

    protected void uisubmitted(MapVpnFSM context) {
      Default(context);
      return;
    }

    protected void validateVpnUserInput(MapVpnFSM context) {
      Default(context);
      return;
    }
  }
}

/*
 * Local variables:
 * mode: Java
 * c-basic-offset: 2
 * tab-width: 2
 * End:
 */
