package com.melletra.appcontrol.recovery;

///////////////////////////////////////////////////////////////////////////////
//
// IRecovery:   interface to back end mechanism, called by FSM
//
///////////////////////////////////////////////////////////////////////////////
public interface IRecovery 
{
   /**
    * Called when start leaves Suspended; the machine then stays in InRecoveryAcceptPassphrase.
    */
   public void createInitialView();
   
   public void displayInvalidUserView();
   
   public void displayInvalidPassphraseView();
   
   public void showSuccessfulRecoveryExit();
   
}
