/*
 * Serves contact lookups to the context framework. activateContext reads an optional "name" or
 * "phone" filter from the subscription options, starts a LocalThread that queries the Android
 * contacts provider, and records the thread under the data set's key. The thread builds one JSON
 * object per matching contact, holding its phone numbers, emails and postal addresses. It
 * publishes these through the SourcePublisher in items of at most ten contacts, and the last item
 * is marked "end": true. deactivateContext removes the thread from the shared map and joins it, so
 * it returns only after that thread has finished publishing.
 */
package com.intel.aware.source.contact;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Contacts;
import android.util.Log;

import com.intel.context.service.CFException;
import com.intel.context.service.DataSetIdent;
import com.intel.context.service.Item;
import com.intel.context.service.SourceAccessService;
import com.intel.context.service.SourceEngineAccess;
import com.intel.context.service.SourcePublisher;
import com.intel.context.service.SubscriptionTuplet;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactJavaSource extends SourceAccessService{
    /**
     * Running query threads keyed by the string built from the data set value. Every access to the
     * map is made while holding the map's own monitor.
     */
    private final Map<String, LocalThread> mSubscriptions = new HashMap<String, LocalThread>();
    @Override
    public boolean activateContext(SubscriptionTuplet tuplet,
            DataSetIdent dataSet, SourcePublisher sourcePublisher) throws CFException {

        boolean result = false;

        // One exception object is prepared for all three null checks; only its message differs
        // between them.
        CFException cfe = new CFException();
        cfe.setSource(CFException.Source.CFERROR_SRC_SOURCE);
        cfe.setErrCode(CFException.ErrorCode.CFERROR_INVALID_PARAM);

        if (tuplet == null)
        {
            cfe.setMessage("tuplet == null");
            throw cfe;
        }
        if (dataSet == null)
        {
            cfe.setMessage("dataSet == null");
            throw cfe;
        }
        if (sourcePublisher == null)
        {
            cfe.setMessage("sourcePublisher == null");
            throw cfe;
        }
        Log.d("ContactJavaSource","activateContext called with options: " + tuplet.options);
        String name;
        String phonenumber;
        try {
            // Options must be a JSON object. A missing key leaves that filter empty, and a parse
            // failure makes activation return false without starting a thread.
            JSONObject jsonOptions = new JSONObject(tuplet.options);
            if(jsonOptions.has("name"))
                name = jsonOptions.getString("name");
            else
                name = "";
            if(jsonOptions.has("phone"))
                phonenumber = jsonOptions.getString("phone");
            else
                phonenumber = "";
            // Only one filter may be given. For example {"name":"a","phone":"1"} starts nothing
            // and returns false, while {} selects every contact.
            if(!name.isEmpty() && !phonenumber.isEmpty()) {
                Log.e("ContactJavaSource", "don't support query both name and phone number");
                return result;
            }
        }
        catch(JSONException e)
        {
            e.printStackTrace();
            Log.e("ContactJavaSource","can't parse tuplet options");
            return result;
        }
        // The thread starts before it is stored, so it may already be publishing when the map
        // entry appears. A second activation with the same key replaces the stored thread.
        LocalThread localThread = new LocalThread(dataSet, sourcePublisher, name, phonenumber);
        localThread.start();
        synchronized (mSubscriptions) {
            mSubscriptions.put(new String(dataSet.value), localThread);
            result = true;
        }
        return result;
    }

    @Override
    public boolean deactivateContext(DataSetIdent dataSet) throws CFException {
        Log.e("ContactJavaSource","deactivateContext");
        if (dataSet == null) {
            CFException cfe = new CFException();
            cfe.setSource(CFException.Source.CFERROR_SRC_SOURCE);
            cfe.setErrCode(CFException.ErrorCode.CFERROR_INVALID_PARAM);
            cfe.setMessage("dataSet == null");
            throw cfe;
        }

        LocalThread thread;
        synchronized (mSubscriptions) {
        	// Removing while holding the lock means a later deactivation of the same key finds
        	// nothing and returns false.
        	thread = mSubscriptions.remove(new String(dataSet.value));
        }
        if (thread != null) {
            try {
                // join blocks until the thread's query and all its publishes are done;
                // deactivation does not interrupt the thread.
                thread.join();
                return true;
            } catch (InterruptedException e1) {
                e1.printStackTrace();
                Log.e("ContactJavaSource", "error in join");
            }
        }
        // Reached when no thread was stored under this key or the join was interrupted.
        Log.e("ContactJavaSource", "want to remove not exit dataset");
        return false;
    }

    @Override
    public void updateContext() {
    }

    @Override
    public void init(SourceEngineAccess engine) {
        Log.d("ContactJavaSource","Init contact java source");

    }

    /**
     * Worker that runs one contacts query and publishes its results. Each activation gets its own
     * instance, and every final field is set before start.
     */
    private class LocalThread extends Thread {

        /**
         * Filled in by run. Its first column must be a contact ID and its second a display name,
         * because publishData reads columns 0 and 1 by position.
         */
        private String[] mProjection = null;
        private Uri phoneUri = ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI;
        private Uri nameUri = ContactsContract.Contacts.CONTENT_FILTER_URI;
        private Uri baseUri = ContactsContract.Contacts.CONTENT_URI;
        private final SourcePublisher mPublisher;
        private final DataSetIdent mDataSet;
        private final String mName;
        private final String mPhonenumber;

        private final ContentResolver mContentResolver;

        public LocalThread(DataSetIdent dataSet, SourcePublisher publisher, String name, String phonenumber) {
            mPublisher = publisher;
            mDataSet = dataSet;
            mName = name;
            mPhonenumber = phonenumber;
            // The resolver comes from the enclosing service and is fetched here, on the thread
            // that calls activateContext, not on the worker.
            mContentResolver = getContentResolver();
        }

        public void run() {
            Uri uri = baseUri;
            // activateContext rejects both filters being set, so one of these branches always
            // applies. With no filter every contact is listed. A name filter uses the contacts
            // filter URI and a phone filter the phone lookup URI, each with the term URI-encoded
            // and appended as a path segment.
            if(mName.isEmpty() && mPhonenumber.isEmpty()) {
                uri = baseUri;
                mProjection  = new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME };
            } else if(!mName.isEmpty() && mPhonenumber.isEmpty()) {
                uri = Uri.withAppendedPath(nameUri, Uri.encode(mName));
                mProjection = new String[] { Contacts._ID, Contacts.DISPLAY_NAME };
            } else if(!mPhonenumber.isEmpty() && mName.isEmpty()) {
                uri = Uri.withAppendedPath(phoneUri, Uri.encode(mPhonenumber));
                mProjection = new String[] {ContactsContract.CommonDataKinds.Phone.CONTACT_ID, Phone.DISPLAY_NAME };
            }
            Log.i("ContactJavaSource", "the query uri: " + uri.toString());
            // No selection, arguments or sort order are passed: the filter is carried entirely by
            // the URI.
            Cursor cursor = mContentResolver.query(uri, mProjection, null, null, null);
            if (cursor != null) {
                publishData(cursor);
                cursor.close();
            } else {
                // A null cursor still produces a publish, the bare end marker, so the subscriber
                // always receives a final item.
                publishData(null);
            }
        }

        /**
         * Turns the result cursor into items shaped
         * {"contact":[{"ID","name","phone","email","address"}...],"end":bool} and publishes them
         * in order. The caller closes the cursor.
         */
        private void publishData(Cursor cursor) {
            JSONObject jcontact = new JSONObject();
            JSONArray jarray = new JSONArray();
            boolean isErrorOccured = false;
            String value = "";
            if ((cursor != null) && (cursor.getCount() > 0)) {
                // Counts down the room left in the current chunk. The check runs before a contact
                // is added, so a full chunk is sent only when another contact follows it. For
                // example, 25 contacts give chunks of 10, 10 and 5, and exactly 10 contacts give
                // one chunk with end true.
                int splitIndext = 10;
                try {
                    while(cursor.moveToNext()) {
                        if(splitIndext <= 0) {
                            //Publish the contact list in chunks of 10
                            jcontact.put("contact", jarray);
                            jcontact.put("end", false);
                            Item item = new Item();
                            item.dataSet = mDataSet;
                            item.value = jcontact.toString();
                            Log.d("ContactJavaSource", "Publishing context update: " + item.value);
                            mPublisher.publishContextUpdate(mDataSet, item);
                            jarray = new JSONArray();
                            jcontact = new JSONObject();
                            splitIndext = 10;
                        }
                        --splitIndext;
                        // ID and name are read by position, matching each projection chosen in
                        // run.
                        String idstr = cursor.getString(0);
                        String name = cursor.getString(1);

                        //query phones
                        Cursor phoneCursor = mContentResolver.query(ContactsContract.Data.CONTENT_URI,
                                new String[]{Phone.NUMBER},
                                Phone.CONTACT_ID + "=? AND " + Contacts.Data.MIMETYPE + "='" + Phone.CONTENT_ITEM_TYPE + "'",
                                new String[]{idstr},
                                null);

                        //query email
                        Cursor emailCursor = mContentResolver.query(ContactsContract.Data.CONTENT_URI,
                                new String[]{Email.ADDRESS},
                                Email.CONTACT_ID + "=? AND " + Contacts.Data.MIMETYPE + "='" + Email.CONTENT_ITEM_TYPE + "'",
                                new String[]{idstr},
                                null);

                        //query address
                        Cursor addressCursor = mContentResolver.query(ContactsContract.Data.CONTENT_URI,
                                new String[]{StructuredPostal.FORMATTED_ADDRESS},
                                StructuredPostal.CONTACT_ID + "=? AND " + Contacts.Data.MIMETYPE + "='" + StructuredPostal.CONTENT_ITEM_TYPE + "'",
                                new String[]{idstr},
                                null);

                        // Each contact costs three further queries on the Data table. Each query
                        // binds the contact ID as an argument and writes the MIME type literally
                        // into the selection. A null cursor just leaves that contact's array
                        // empty.
                        JSONArray jphone = new JSONArray();
                        if(phoneCursor != null) {
                            while (phoneCursor.moveToNext()) {
                                int index = phoneCursor.getColumnIndex(Phone.NUMBER);
                                String phoneNumber = phoneCursor.getString(index);
                                jphone.put(phoneNumber);
                            }
                            phoneCursor.close();
                        }

                        JSONArray jemail = new JSONArray();
                        if(emailCursor != null) {
                            while (emailCursor.moveToNext()) {
                                // Email.ADDRESS and StructuredPostal.FORMATTED_ADDRESS are both
                                // the DATA1 column, so reading DATA1 finds the projected value.
                                int index = emailCursor.getColumnIndex(Contacts.Data.DATA1);
                                String email = emailCursor.getString(index);
                                jemail.put(email);
                            }
                            emailCursor.close();
                        }

                        JSONArray jaddress = new JSONArray();
                        if(addressCursor != null) {
                            while (addressCursor.moveToNext()) {
                                int index = addressCursor.getColumnIndex(Contacts.Data.DATA1);
                                String address = addressCursor.getString(index);
                                jaddress.put(address);
                            }
                            addressCursor.close();
                        }

                        JSONObject jobj = new JSONObject();
                        // The ID read as text is stored as a JSON number.
                        jobj.put("ID", Integer.parseInt(idstr));
                        jobj.put("name", name);
                        jobj.put("phone", jphone);
                        jobj.put("email", jemail);
                        jobj.put("address", jaddress);
                        jarray.put(jobj);
                    }
                    // The remainder, between one and ten contacts, goes out as the final item with
                    // end true.
                    jcontact.put("contact", jarray);
                    jcontact.put("end", true);
                    value = jcontact.toString();
                }
                catch(JSONException e) {
                    e.printStackTrace();
                    Log.e("ContactJavaSource", "package json format error");
                    isErrorOccured=true;
                }
            }
            // On a JSON error, the chunks already published stay sent, and this final item carries
            // only the end marker instead of the partial remainder.
            if ((cursor == null) || (cursor.getCount() == 0) || isErrorOccured) {
                //nothing was queried or an error occurred: publish only the end marker
                Log.d("ContactJavaSource", "contact information quried is null");
                value = "{\"end\":true}";
            }
            Item item = new Item();
            item.dataSet = mDataSet;
            item.setValue(value);
            Log.d("ContactJavaSource", "Publishing context update: " + item.value);
            mPublisher.publishContextUpdate(mDataSet, item);
        }
    }
}
