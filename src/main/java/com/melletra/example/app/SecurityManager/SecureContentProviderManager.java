/*
 * Routes each ContentProvider lifecycle and data call through a static gate before forwarding it
 * to the provider's own implementation. Every data entry point logs the call and asks two
 * questions: whether the policy gatekeeper's onDefaultEvent returns true for the provider's
 * context, and whether initialization is still pending. Only when the first is false and the
 * second is false is the provider cast to SecureContentProviderStartup and the matching method
 * invoked. Otherwise a default is returned: 0, null or an empty string. attachInfo and onCreate
 * first initialize the global state that the gate depends on; a withheld attachInfo is queued for
 * replay, and a withheld onCreate sends a blocked-component notification.
 */
package com.melletra.example.app.SecurityManager;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.pm.ProviderInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;
import java.util.ArrayList;

public final class SecureContentProviderManager
{
  
  /**
   * Callbacks that the provider itself implements; the manager reaches them only through a cast,
   * so any provider passed to these static methods must implement this interface.
   */
  public interface SecureContentProviderStartup {
    boolean onMelletraCreate();
    void melletraAttachInfo(Context context, ProviderInfo info);
    void onMelletraConfigurationChanged(Configuration newConfig);
    void onMelletraLowMemory();
    int melletraDelete(Uri uri, String selection, String[] selectionArgs);
    String melletraGetType(Uri uri);
    Uri melletraInsert(Uri uri, ContentValues values);
    int melletraUpdate(Uri uri, ContentValues values, String selection, String[] selectionArgs);
    ParcelFileDescriptor melletraOpenFile(Uri uri, String mode) 
        throws FileNotFoundException;
    Cursor melletraQuery(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder);
    int melletraBulkInsert(Uri uri, ContentValues[] values);
    ContentProviderResult [] melletraApplyBatch(ArrayList<ContentProviderOperation> operations)
        throws OperationApplicationException;
  }
  
  /**
   * Captures the provider, context and provider info so a withheld attachInfo can run later, once
   * registered with registerReplay.
   */
  private static class ContentProviderReplayItem implements ReplayQueue.Item
  {
    private ContentProvider mProvider = null;
    private Context mCtx = null;
    private ProviderInfo mInfo = null;
    
    public ContentProviderReplayItem (ContentProvider provider, Context ctx, ProviderInfo info)
    {
      this.mProvider = provider;
      this.mCtx = ctx;
      this.mInfo = info;
    }
    @Override
    public void replay ()
    {
      SecureActivityManager.debugLog (this.mProvider, "replay()");
      // The interface is re-resolved at replay time by the same cast the direct path uses, so
      // deferred and immediate attaches end in the same callback.
      getSecureContentProvider (this.mProvider).melletraAttachInfo (this.mCtx, this.mInfo);
    }
  }
  
  // Attaches directly when allowed; otherwise queues the call for replay.
  public static void attachInfo(ContentProvider contentProvider, Context ctx, ProviderInfo info)
  {
    // Global state is set up before the gate is consulted, because onProviderEvent and
    // needMelletraInitialization both read state that this call establishes.
    initGlobalSamState(ctx);
    SecureActivityManager.debugLog (contentProvider, "attachInfo()");
    // A gate result of true and a pending initialization both queue the same replay item; the
    // attach runs immediately only when neither applies.
    if (onProviderEvent (contentProvider))
    {
      SecureActivityManager.registerReplay (new ContentProviderReplayItem (contentProvider, ctx, info));
    }
    else if (!needMelletraInitialization ())
    {
      getSecureContentProvider (contentProvider).melletraAttachInfo (ctx, info);
    }
    else
    {
      SecureActivityManager.registerReplay (new ContentProviderReplayItem (contentProvider, ctx, info));
    }
  }

  public static int delete (ContentProvider contentProvider, Uri uri, String selection, String[] selectionArgs)
  {
    SecureActivityManager.debugLog (contentProvider, "delete()");
    int ret = 0;
    // Forwarding needs the gate to return false and no initialization to be pending; otherwise 0
    // is returned, so a caller sees the same value as a delete that matched no rows.
    if ((onProviderEvent (contentProvider) == false)
        && (!needMelletraInitialization ()))
    {
      ret = getSecureContentProvider (contentProvider).melletraDelete (uri, selection, selectionArgs);
    }
    return ret;
  }

  private static SecureContentProviderStartup getSecureContentProvider(ContentProvider contentProvider)
  {
    // A provider that does not implement SecureContentProviderStartup makes this cast throw
    // ClassCastException.
    return (SecureContentProviderStartup) contentProvider;
  }
  
  public static String getType (ContentProvider contentProvider, Uri uri)
  {
    SecureActivityManager.debugLog (contentProvider, "getType()");
    // When the call is withheld, the result is this empty string rather than null, because only
    // the third branch assigns it.
    String type = "";
    
    // A true gate result leaves type at its empty default, the same outcome as a pending
    // initialization.
    if (onProviderEvent (contentProvider))
    {
      
    }
    else if (!needMelletraInitialization ())
    {
      type = getSecureContentProvider (contentProvider).melletraGetType (uri);
    }
    return type;
  }
  
  public static void initGlobalSamState(Context context)
  {
    MelletraSupportInitializer.initGlobalSamState(context);
  }

  public static Uri insert (ContentProvider contentProvider, Uri uri, ContentValues values)
  {
    SecureActivityManager.debugLog (contentProvider, "insert()");
    Uri ret = null;
    // A withheld insert returns null instead of a new row URI.
    if ((onProviderEvent (contentProvider) == false)
        && (!needMelletraInitialization ()))
    {
      ret = getSecureContentProvider (contentProvider).melletraInsert (uri, values);
    }
    return ret;
  }
  
  public static boolean needMelletraInitialization()
  {
    return MelletraSupportInitializer.needMelletraInitialization();
  }
  
  public static void onConfigurationChanged (ContentProvider contentProvider, Configuration newConfig)
  {
    SecureActivityManager.debugLog (contentProvider, "onConfigurationChanged()");
    if ((onProviderEvent (contentProvider) == false)
        && (!needMelletraInitialization ()))
    {
      getSecureContentProvider (contentProvider).onMelletraConfigurationChanged (newConfig);
    }
  }
  
  public static boolean onCreate (ContentProvider contentProvider)
  {
    // The context comes from the provider itself, because onCreate receives no Context parameter,
    // unlike attachInfo.
    initGlobalSamState(contentProvider.getContext());
    SecureActivityManager.debugLog (contentProvider, "onCreate() - no-op");
    boolean ret = false;
    
    // onCreate returns true only when the gate returns false and initialization is done; both
    // other outcomes send the same blocked notification and return false.
    if (onProviderEvent (contentProvider))
    {
      MelletraNotification.sendComponentBlockedNotification (contentProvider, 2);
    }
    else if (!needMelletraInitialization ())
    {
      ret = true;
    }
    else
    {
      MelletraNotification.sendComponentBlockedNotification (contentProvider, 2);
    }
    return ret;
  }
  
  public static void onLowMemory (ContentProvider contentProvider)
  {
    SecureActivityManager.debugLog (contentProvider, "onLowMemory()");
    if ((onProviderEvent (contentProvider) == false)
        && (!needMelletraInitialization ()))
    {
      getSecureContentProvider (contentProvider).onMelletraLowMemory ();
    }
  }
  
  private static boolean onProviderEvent (ContentProvider contentProvider)
  {
    // A true result from the gatekeeper means the call is withheld; every method in this class
    // treats it that way.
    return SecurityPolicyManager.getPolicyGateKeeper ().onDefaultEvent (contentProvider.getContext ());
  }
    
  public static ParcelFileDescriptor openFile (ContentProvider contentProvider, Uri uri, String mode) 
      throws FileNotFoundException
  {
    SecureActivityManager.debugLog (contentProvider, "openFile()");
    ParcelFileDescriptor ret = null;
    // A withheld openFile returns null rather than throwing FileNotFoundException; that exception
    // can only come from the forwarded call.
    if ((onProviderEvent (contentProvider) == false)
        && (!needMelletraInitialization ()))
    {
      ret = getSecureContentProvider (contentProvider).melletraOpenFile (uri, mode);
    }
    return ret;
  }
  
  public static Cursor query (ContentProvider contentProvider, Uri uri, String[] projection,
          String selection, String[] selectionArgs, String sortOrder)
  {
    SecureActivityManager.debugLog (contentProvider, "query()");
    Cursor ret = null;
    // A withheld query returns a null Cursor, not an empty one.
    if ((onProviderEvent (contentProvider) == false)
        && (!needMelletraInitialization ()))
    {
      ret = getSecureContentProvider (contentProvider).melletraQuery (uri, projection, selection, selectionArgs, sortOrder);
    }
    return ret;
  }
  
  public static int update (ContentProvider contentProvider, Uri uri, ContentValues values, String selection,
      String[] selectionArgs)
  {
    SecureActivityManager.debugLog (contentProvider, "update()");
    int ret = 0;
    // A withheld update reports 0 rows changed.
    if ((onProviderEvent (contentProvider) == false)
        && (!needMelletraInitialization ()))
    {
      ret = getSecureContentProvider (contentProvider).melletraUpdate (uri, values, selection, selectionArgs);
    }
    return ret;
  }
  
  public static int bulkInsert(ContentProvider contentProvider, Uri uri, ContentValues[] values) 
  {
    SecureActivityManager.debugLog (contentProvider, "bulkInsert()");
    int ret = 0;
    // A withheld bulkInsert reports 0 rows inserted.
    if ((onProviderEvent (contentProvider) == false)
        && (!needMelletraInitialization ()))
    {
      ret = getSecureContentProvider (contentProvider).melletraBulkInsert (uri, values);
    }
    return ret;
  }
  
  public static ContentProviderResult[] applyBatch(ContentProvider contentProvider,
      ArrayList<ContentProviderOperation> operations) 
          throws OperationApplicationException 
  {
    SecureActivityManager.debugLog (contentProvider, "applyBatch()");
    ContentProviderResult [] ret = null;
    // A withheld applyBatch returns a null array; OperationApplicationException can only come from
    // the forwarded call.
    if ((onProviderEvent (contentProvider) == false)
        && (!needMelletraInitialization ()))
    {
      ret = getSecureContentProvider (contentProvider).melletraApplyBatch (operations);
    }
    return ret;
  }
}
