/*
 * Tests ContactJavaSource only through its SourceAccessService methods. Each test gets a fresh
 * stub contacts provider and a newly bound source. The query helper activates and then deactivates
 * the "contacts" data set and flattens the published JSON chunks into a list of names. The tests
 * cover chunking, the name and phone filters, and the refusal of bad options, unknown data sets
 * and null arguments.
 */
package com.intel.aware.source.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;

import com.intel.context.service.CFException;
import com.intel.context.service.DataSetIdent;
import com.intel.context.service.Item;
import com.intel.context.service.SourceAccessService;
import com.intel.context.service.SourcePublisher;
import com.intel.context.service.SubscriptionTuplet;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactJavaSourceTest
{
    /**
     * Holds the published chunks in arrival order; each query clears it first.
     */
    private final List<JSONObject> mPublished = new ArrayList<JSONObject>();
    private final SourcePublisher mPublisher = new SourcePublisher() {
        @Override
        public synchronized void publishContextUpdate(DataSetIdent dataSet, Item item) {
            try {
                mPublished.add(new JSONObject(item.value));
            } catch (Exception e) {
                // A published value that is not JSON fails the test with the raw text as the
                // message, rather than being skipped.
                throw new AssertionError(item.value, e);
            }
        }
    };
    private ContentResolver mResolver;
    private SourceAccessService mSource;

    @Before
    public void bindSource()
    {
        // Each test starts with a new provider and an empty database, so contact ids start again
        // at 1.
        ContactSourceExample.startContactsProvider();
        mResolver = RuntimeEnvironment.getApplication().getContentResolver();
        mSource = ContactSourceExample.bindSource(RuntimeEnvironment.getApplication());
        // A null engine is passed, so the source's init must not need one.
        mSource.init(null);
    }

    private void insert(String person) throws Exception
    {
        ContactSourceExample.insertContact(mResolver, new JSONObject(person));
    }

    private static SubscriptionTuplet tuplet(String options)
    {
        SubscriptionTuplet tuplet = new SubscriptionTuplet();
        tuplet.options = options;
        return tuplet;
    }

    private static DataSetIdent dataSet(String value)
    {
        DataSetIdent dataSet = new DataSetIdent();
        dataSet.value = value;
        return dataSet;
    }

    /** Runs one query to its end and returns the names published, chunk by chunk. */
    private List<String> query(String options) throws Exception
    {
        mPublished.clear();
        // The names are read only after deactivation. Both calls must return true, or the query
        // fails.
        assertTrue(mSource.activateContext(tuplet(options), dataSet("contacts"), mPublisher));
        assertTrue(mSource.deactivateContext(dataSet("contacts")));
        List<String> names = new ArrayList<String>();
        for (JSONObject chunk : mPublished) {
            // optJSONArray lets a chunk with no "contact" key, such as the lone {"end":true} of an
            // empty result, add no names.
            JSONArray contacts = chunk.optJSONArray("contact");
            for (int i = 0; contacts != null && i < contacts.length(); i++) {
                names.add(contacts.getJSONObject(i).getString("name"));
            }
        }
        return names;
    }

    @Test
    public void publishesEveryContactInChunksOfTen() throws Exception
    {
        insert("{name: 'Ann Lee', phone: ['555-0101', '555-0199'], email: ['ann@example.com'],"
                + " address: ['1 Elm St']}");
        // Inserts Person 2 to Person 23, 22 more contacts and 23 in all.
        for (int i = 2; i <= 23; i++) {
            insert("{name: 'Person " + i + "'}");
        }

        assertEquals(23, query("{}").size());

        // 23 contacts in chunks of ten give 10, 10 and 3. Only the third chunk carries end true.
        assertEquals(3, mPublished.size());
        int[] sizes = {10, 10, 3};
        for (int i = 0; i < 3; i++) {
            assertEquals(sizes[i], mPublished.get(i).getJSONArray("contact").length());
            assertEquals(i == 2, mPublished.get(i).getBoolean("end"));
        }
        JSONObject ann = mPublished.get(0).getJSONArray("contact").getJSONObject(0);
        // Ann Lee is the first row of the fresh provider, so her ID is 1.
        assertEquals(1, ann.getInt("ID"));
        assertEquals("Ann Lee", ann.getString("name"));
        assertEquals("[\"555-0101\",\"555-0199\"]", ann.getJSONArray("phone").toString());
        assertEquals("[\"ann@example.com\"]", ann.getJSONArray("email").toString());
        assertEquals("[\"1 Elm St\"]", ann.getJSONArray("address").toString());
        JSONObject last = mPublished.get(2).getJSONArray("contact").getJSONObject(2);
        assertEquals("Person 23", last.getString("name"));
        // A contact with no phone rows still has a phone array, and it is empty.
        assertEquals(0, last.getJSONArray("phone").length());
    }

    @Test
    public void filtersByNameOrPhoneAndEndsEmptyQueries() throws Exception
    {
        insert("{name: 'Ann Lee', phone: ['555-0101']}");
        insert("{name: 'Bob Annan', phone: ['555-0102', '555 0202']}");
        insert("{name: 'Joanne Hill', phone: ['555-0103']}");

        // 'ann' matches Ann Lee at the start of the name and Bob Annan at the start of a later
        // word. It does not match Joanne Hill, where "ann" falls inside a word.
        assertEquals("[Ann Lee, Bob Annan]", query("{name: 'ann'}").toString());
        // '5550202' matches the stored '555 0202' only because both are normalized before they are
        // compared.
        assertEquals("[Bob Annan]", query("{phone: '5550202'}").toString());

        assertEquals("[]", query("{name: 'Zed'}").toString());
        // An empty result still publishes exactly one chunk, {"end":true}.
        assertEquals(1, mPublished.size());
        assertEquals("{\"end\":true}", mPublished.get(0).toString());
    }

    @Test
    public void refusesBadOptionsAndArguments() throws Exception
    {
        insert("{name: 'Ann Lee', phone: ['555-0101']}");
        // Options that give both a name and a phone are refused with false, not with an exception.
        assertFalse(mSource.activateContext(tuplet("{name: 'Ann', phone: '555-0101'}"), dataSet("a"), mPublisher));
        assertFalse(mSource.activateContext(tuplet("not json"), dataSet("b"), mPublisher));
        // "a" never became active because its activation failed, so deactivating it gives false.
        assertFalse(mSource.deactivateContext(dataSet("a")));
        assertFalse(mSource.deactivateContext(dataSet("unknown")));
        assertEquals(0, mPublished.size());

        // Each row holds the three arguments and the CFException message expected for them.
        Object[][] nulls = {
            {null, dataSet("c"), mPublisher, "tuplet == null"},
            {tuplet("{}"), null, mPublisher, "dataSet == null"},
            {tuplet("{}"), dataSet("c"), null, "sourcePublisher == null"},
        };
        for (Object[] args : nulls) {
            try {
                mSource.activateContext((SubscriptionTuplet) args[0], (DataSetIdent) args[1], (SourcePublisher) args[2]);
                // fail throws an AssertionError, not a CFException, so the catch below does not
                // swallow it.
                fail("no CFException for " + args[3]);
            } catch (CFException e) {
                assertEquals(args[3], e.getMessage());
                assertEquals(CFException.ErrorCode.CFERROR_INVALID_PARAM, e.errCode);
                assertEquals(CFException.Source.CFERROR_SRC_SOURCE, e.source);
            }
        }
        try {
            mSource.deactivateContext(null);
            fail("no CFException for a null data set");
        } catch (CFException e) {
            assertEquals(CFException.ErrorCode.CFERROR_INVALID_PARAM, e.errCode);
        }
        // None of the refused calls published anything.
        assertEquals(0, mPublished.size());
    }
}
