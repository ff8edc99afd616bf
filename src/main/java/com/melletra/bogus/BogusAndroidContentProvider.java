/*
 * Routes each ContentProvider entry point, including query, insert, update, delete, type, batch,
 * bulk insert, file opening, attach, create, configuration and low memory, through static methods
 * of SecureContentProviderManager with this instance. The melletra-prefixed methods bypass that
 * routing. Some fall back to stock ContentProvider behaviour, while the delete, getType, insert,
 * query and update ones return empty answers until a subclass overrides them. Provider setup runs
 * super.attachInfo before telling the manager, and melletraAttachInfo is the place that triggers
 * the subclass's onMelletraCreate.
 */
package com.melletra.bogus;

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

import com.melletra.example.app.SecurityManager.SecureContentProviderManager;

import java.io.FileNotFoundException;
import java.util.ArrayList;

public class BogusAndroidContentProvider extends ContentProvider implements
        SecureContentProviderManager.SecureContentProviderStartup {

	public static final String TAG = "MELLETRA-LOG";

	   @Override
	    public ContentProviderResult[] applyBatch(
	            ArrayList<ContentProviderOperation> operations)
	            throws OperationApplicationException {
	        return SecureContentProviderManager.applyBatch(this, operations);
	    }

	    @Override
	    public void attachInfo(Context context, ProviderInfo info) {
	        // super runs first so the provider holds its context and info before the manager sees
	        // it. The stock attachInfo also calls onCreate, which here is routed to the manager as
	        // well.
	        super.attachInfo(context, info);
	        SecureContentProviderManager.attachInfo(this, context, info);
	    }

	    @Override
	    public int bulkInsert(Uri uri, ContentValues[] values) {
	        return SecureContentProviderManager.bulkInsert(this, uri, values);
	    }

	    @Override
	    public int delete(Uri uri, String selection, String[] selectionArgs) {
	        return SecureContentProviderManager.delete(this, uri, selection, selectionArgs);
	    }

	    @Override
	    public String getType(Uri uri) {
	        return SecureContentProviderManager.getType(this, uri);
	    }

	    @Override
	    public Uri insert(Uri uri, ContentValues values) {
	        return SecureContentProviderManager.insert(this, uri, values);
	    }

	    @Override
	    public ContentProviderResult[] melletraApplyBatch(
	            ArrayList<ContentProviderOperation> operations)
	            throws OperationApplicationException {
	        // The stock applyBatch applies each operation against this provider's insert, update
	        // or delete, and each of those goes back through the manager. For three operations,
	        // the manager sees one batch call and then three single calls.
	        return super.applyBatch(operations);
	    }

	    @Override
	    public void melletraAttachInfo(Context context, ProviderInfo info) {
	        // Creation of the subclass is triggered from here. The boolean result of
	        // onMelletraCreate is discarded.
	        onMelletraCreate();
	    }

	    @Override
	    public int melletraBulkInsert(Uri uri, ContentValues[] values) {
	        // The stock bulkInsert calls insert once per value and returns the number of values,
	        // so each row enters the manager again. With three values it makes three insert calls
	        // and returns 3.
	        return super.bulkInsert(uri, values);
	    }

	    /**
	     * The delete, getType, insert, query and update defaults return zero, an empty string or
	     * null, so a subclass that leaves them alone exposes no data.
	     */
	    @Override
	    public int melletraDelete(Uri uri, String selection, String[] selectionArgs) {
	        return 0;
	    }

	    @Override
	    public String melletraGetType(Uri uri) {
	        return "";
	    }

	    @Override
	    public Uri melletraInsert(Uri uri, ContentValues values) {
	        return null;
	    }

	    @Override
	    public ParcelFileDescriptor melletraOpenFile(Uri uri, String mode)
	            throws FileNotFoundException {
	        // The stock openFile throws FileNotFoundException, so no file can be opened until a
	        // subclass overrides this.
	        return super.openFile(uri, mode);
	    }

	    @Override
	    public Cursor melletraQuery(Uri uri, String[] projection, String selection,
	            String[] selectionArgs, String sortOrder) {
	        return null;
	    }

	    @Override
	    public int melletraUpdate(Uri uri, ContentValues values, String selection,
	            String[] selectionArgs) {
	        return 0;
	    }

	    @Override
	    public ParcelFileDescriptor openFile(Uri uri, String mode)
	            throws FileNotFoundException {
	        return SecureContentProviderManager.openFile(this, uri, mode);
	    }

	    @Override
	    public Cursor query(Uri uri, String[] projection, String selection,
	            String[] selectionArgs, String sortOrder) {
	        return SecureContentProviderManager.query(this, uri, projection, selection,
	                selectionArgs, sortOrder);
	    }

	    @Override
	    public int update(Uri uri, ContentValues values, String selection,
	            String[] selectionArgs) {
	        return SecureContentProviderManager.update(this, uri, values, selection,
	                selectionArgs);
	    }

	    public void onConfigurationChanged(Configuration newConfig) {
	        SecureContentProviderManager.onConfigurationChanged(this, newConfig);
	    }

	    /**
	     * The manager's result is what Android gets back as the outcome of creation.
	     */
	    public boolean onCreate() {
	    	return SecureContentProviderManager.onCreate(this);
	    }

	    public void onLowMemory() {
	    	SecureContentProviderManager.onLowMemory(this);
	    }


	    public void onMelletraConfigurationChanged(Configuration newConfig) {
	        super.onConfigurationChanged(newConfig);
	    }

	    /**
	     * Returns false by default. A subclass overrides it to do its setup.
	     */
	    public boolean onMelletraCreate() {
	        return false;
	    }

	    public void onMelletraLowMemory() {
	        super.onLowMemory();
	    }

}
