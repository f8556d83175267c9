/*
 * Runs ContactJavaSource in one process, with no framework engine. The static helpers
 * startContactsProvider, insertContact and bindSource are also what ContactJavaSourceTest uses to
 * set up each test. They must run in a fixed order: register the provider, insert the people,
 * bind, then call init before activateContext.
 */
package com.intel.aware.source.contact;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;

import com.intel.context.service.DataSetIdent;
import com.intel.context.service.Item;
import com.intel.context.service.SourceAccessService;
import com.intel.context.service.SourceEngineAccess;
import com.intel.context.service.SourcePublisher;
import com.intel.context.service.SubscriptionTuplet;
import com.intel.context.stubs.ContactsProviderStub;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Does the framework engine's part, which can't be had here: fills the stand-in contacts provider
 * from -Dcontacts=FILE (an array of {name, phone[], email[], address[]}), binds ContactJavaSource,
 * calls init, activates it with the options of -Doptions=JSON (default {}) and deactivates it,
 * printing each published value and both return values.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactSourceExample
{
    @Test
    public void run() throws Exception
    {
        // The provider has to be registered before any insert, or the resolver finds nothing for
        // the contacts authority. The reference is kept so the run can shut it down at the end.
        ContactsProviderStub provider = startContactsProvider();
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        String file = System.getProperty("contacts");
        if (file != null) {
            // The whole file is read as one UTF-8 JSON array. A file holding anything else throws
            // here, before the source is bound.
            JSONArray people = new JSONArray(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
            for (int i = 0; i < people.length(); i++) {
                insertContact(resolver, people.getJSONObject(i));
            }
        }
        // The source comes back as the service instance itself, not as a remote proxy, so every
        // call below is a plain Java call.
        SourceAccessService source = bindSource(RuntimeEnvironment.getApplication());
        // The engine access is an empty implementation, so the source is given nothing it could
        // call back.
        source.init(new SourceEngineAccess() {});
        SubscriptionTuplet tuplet = new SubscriptionTuplet();
        // "{}" sets no filter. As publishesEveryContactInChunksOfTen shows, that publishes every
        // contact.
        tuplet.options = System.getProperty("options", "{}");
        DataSetIdent dataSet = new DataSetIdent();
        dataSet.value = "contacts";
        // Each published value is printed exactly as the source wrote it. Per
        // ContactJavaSourceTest, that is a JSON object with a "contact" array and an "end" flag.
        boolean activated = source.activateContext(tuplet, dataSet, new SourcePublisher() {
            @Override
            public void publishContextUpdate(DataSetIdent published, Item item) {
                System.out.println(item.value);
            }
        });
        System.out.println("activateContext: " + activated);
        // The same DataSetIdent is passed here. A value that was never activated gives false, as
        // refusesBadOptionsAndArguments shows.
        System.out.println("deactivateContext: " + source.deactivateContext(dataSet));
        // Closes the stub's in-memory database, which drops everything inserted.
        provider.shutdown();
    }

    /**
     * Registers the stand-in provider under the contacts authority.
     */
    public static ContactsProviderStub startContactsProvider()
    {
        return Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
    }

    /**
     * Inserts one person, {name, phone[], email[], address[]}, with a data row for each value.
     */
    public static void insertContact(ContentResolver resolver, JSONObject person) throws Exception
    {
        ContentValues values = new ContentValues();
        values.put(Contacts.DISPLAY_NAME, person.getString("name"));
        // The provider returns the insert URI with the new row id appended, and that id links the
        // data rows below. In an empty provider the first person gets id 1.
        long id = Long.parseLong(resolver.insert(Contacts.CONTENT_URI, values).getLastPathSegment());
        // optJSONArray gives null when a key is missing or is not an array, and insertData then
        // inserts nothing. So {name: 'X'} becomes a contact with no data rows, and phone: '555' (a
        // string) is dropped without an error.
        insertData(resolver, id, Phone.CONTENT_ITEM_TYPE, person.optJSONArray("phone"));
        insertData(resolver, id, Email.CONTENT_ITEM_TYPE, person.optJSONArray("email"));
        insertData(resolver, id, StructuredPostal.CONTENT_ITEM_TYPE, person.optJSONArray("address"));
    }

    private static void insertData(ContentResolver resolver, long contactId, String mimetype, JSONArray items)
            throws Exception
    {
        for (int i = 0; items != null && i < items.length(); i++) {
            ContentValues values = new ContentValues();
            // The data row names its contact directly through CONTACT_ID; it needs the contact id
            // taken from the insert above.
            values.put(Data.CONTACT_ID, contactId);
            values.put(Data.MIMETYPE, mimetype);
            // Every kind stores its value in DATA1, which is Phone.NUMBER for phones. The stub
            // derives the normalized number from that column.
            values.put(Data.DATA1, items.getString(i));
            resolver.insert(Data.CONTENT_URI, values);
        }
    }

    /**
     * Binds the source service as the engine does and takes the source from its binder.
     */
    public static SourceAccessService bindSource(Context context)
    {
        // A one-element array lets the anonymous callback hand the binder back to this method.
        final IBinder[] bound = new IBinder[1];
        context.bindService(new Intent(context, ContactJavaSource.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                bound[0] = service;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Robolectric delivers onServiceConnected on the main looper. Without this idle, bound[0]
        // is still null and the next line throws.
        shadowOf(Looper.getMainLooper()).idle();
        // The cast holds only because the binder is the in-process SourceBinder that onBind
        // returned.
        return ((SourceAccessService.SourceBinder) bound[0]).getSource();
    }
}
