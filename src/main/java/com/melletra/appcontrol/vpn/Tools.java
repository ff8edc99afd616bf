package com.melletra.appcontrol.vpn;

public class Tools 
{
   
   /**
    * An operator identifier is read as a three-digit country code followed by the network code.
    */
   private static final int MNC_OFFSET = 3;
   
   /**
    * Returns the change password warning frequency from the remaining and
    * maximum attempts
    * 
    * @param remainingAttempts
    *            -- attempts still remaining
    * @param maxAttempts
    *            -- maximum number of attempts
    * @return remainingAttempts - 1 if it lies in 1..maxAttempts, otherwise
    *         maxAttempts
    */
   public static int calcChangePasswordWarningFrequency(int remainingAttempts, int maxAttempts) 
   {
      // For example, remaining 3 and max 5 gives 2. Remaining 0, a negative count or 6 gives 5.
      if (remainingAttempts > 0 && remainingAttempts <= maxAttempts) 
      {
         return remainingAttempts - 1;
      }
      return maxAttempts;
   }
   
   
   public static String extractMobileCountryCode(String operatorIdentifier) 
   {
      String mcc = operatorIdentifier;
      if (operatorIdentifier == null) 
      {
         mcc = "";
      }
      else
      {
         // A null identifier gives an empty string. A shorter identifier is returned unchanged,
         // e.g. "12" gives "12".
         if (operatorIdentifier.length() >= MNC_OFFSET)
         {
            mcc = mcc.substring(0, MNC_OFFSET);
         }
      }
      return mcc;
   }
   
   
   public static String extractMobileNetworkCode(String operatorIdentifier) 
   {
      String mnc;
      // Needs more than three characters: "123" gives "" and "12345" gives "45".
      if (operatorIdentifier != null && operatorIdentifier.length() > MNC_OFFSET)
      {
         mnc = operatorIdentifier.substring(MNC_OFFSET);
      }
      else 
      {
         mnc = "";
      }
      return mnc;
   }

}
