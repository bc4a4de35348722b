/*
 * Tests the definitions loader against the app's own resource and against a small inline XML. It
 * covers inheritance and rewriting of devices and tags, token expansion in attributes and texts,
 * per-language texts and labels, index ranges, and device filtering. The tests change the default
 * Locale, and the @After method puts English back so later tests are not affected.
 */
package com.fenmeren.shared.definitions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fenmeren.shared.R;
import com.fenmeren.shared.Ui;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The definitions engine. */
@RunWith(RobolectricTestRunner.class)
public class DefinitionsTest {

    /**
     * Tag t has indexes 1 to 3, with a default label and value pattern and per-index or
     * per-language overrides. Device a inherits t as t2 cut to index 2, and has a command whose
     * tokens refer to its own device, to a and to an unknown zz. Device b inherits a, changes
     * codeLength, replaces t2's labels and removes command s. Device r takes its codeLength from
     * the grv attribute.
     */
    private static final String XML = "<?xml version='1.0' encoding='UTF-8'?><global>"
            + "<category uid='c' text='Cat'/>"
            + "<tag uid='t' minIndex='1' maxIndex='3'><text>Zone</text><text lang='it'>Zona</text>"
            + "<label>Zone %d</label><label index='2'>Garage</label><label index='3' lang='it'>Box</label><label index='2' lang='it'>100%</label>"
            + "<value>Z%d</value></tag>"
            + "<device uid='a' codeLength='4' text='Alpha'><inherit-tag fromUid='t' uid='t2' maxIndex='2'/>"
            + "<command categoryUid='c' commandString='{code}L{* [device].codeLength *}/{* [device::a].codeLength *}"
            + "{* [device::zz].codeLength *}'><text>On {* [device].uid *}{* *}</text></command>"
            + "<command uid='s' commandString='{code}S'/></device>"
            + "<inherit-device fromUid='a' uid='b' codeLength='6'>"
            + "<rewrite-tag fromUid='t2'><reset-label/><label>Slot %d</label></rewrite-tag>"
            + "<destroy-command fromUid='s'/></inherit-device>"
            + "<device uid='r' grv='5' codeLength='{* grv *}'><text lang='en'>Relay</text><text lang='it'>Relè</text></device></global>";

    @After
    public void english() {
        Locale.setDefault(Locale.ENGLISH);
    }

    /** The app's definitions resource, filtered and renamed by available_devices. */
    @Test
    public void resourceDefinitionsOfferTheAvailableDevices() throws Exception {
        // The resource lists three devices before filtering.
        Global g = Global.loadXML(Ui.context(), R.xml.definitions);
        assertEquals(List.of("gsm_alarm", "gsm_relay", "gsm_gate"), uids(g.devices()));
        // The filter keeps only the listed devices and can rename them, as "GSM relay Pro" shows.
        g.filterAvailableDevices(Ui.context().getResources().getStringArray(R.array.available_devices));
        assertEquals(List.of("gsm_alarm", "gsm_relay"), uids(g.devices()));
        Device relay = g.devices().get("gsm_relay");
        assertEquals("GSM relay Pro", relay.toString());
        assertEquals(4, relay.codeLength());
        assertTrue(relay.needPrefix());
        // the relay's inherited tag keeps its own range, and its picker finds that tag
        assertEquals(2, ((ParameterPicker) relay.commands().get(0).parameters().get(0)).tag().count());
        assertEquals(4, g.tags().get("C_LOADS").count());
        Tag arm = g.tags().get("arm_mode");
        assertEquals("Partial", arm.label().toString(1));
        // indexOf looks an entry up by value; "R" sits at position 2.
        assertEquals(2, arm.indexOf("R"));
        // English is the default for other languages; the monostable pickers have a title
        Locale.setDefault(Locale.GERMAN);
        // The eighth command of the alarm, which has three parameters.
        Command timed = g.devices().get("gsm_alarm").commands().get(7);
        assertEquals("GSM alarm panel|Outputs|Partial|Choose the minutes", g.devices().get("gsm_alarm") + "|"
                + timed.category() + "|" + arm.label().toString(1) + "|" + timed.parameters().get(2).hint());
    }

    /** Stream loading, inherit-/rewrite-/destroy-/reset- tags, tokens, languages, index arrays, filter. */
    @Test
    public void streamDefinitionsFollowTheRules() throws Exception {
        Global g = Global.loadXML(new ByteArrayInputStream(XML.getBytes(StandardCharsets.UTF_8)));
        Device a = g.devices().get("a"), b = g.devices().get("b");
        assertEquals("Alpha", b.toString());
        assertEquals(6, b.codeLength());
        // Both codeLength tokens resolve to a's 4. The unknown device zz leaves its token as
        // written.
        assertEquals("{code}L4/4{* [device::zz].codeLength *}", a.commands().get(0).commandString());
        // In b, [device] now means b, giving 6, while [device::a] stays 4.
        assertEquals("{code}L6/4{* [device::zz].codeLength *}", b.commands().get(0).commandString());
        // [device].uid gives "b", and the empty token stays as written.
        assertEquals("On b{* *}", b.commands().get(0).text().toString());
        assertEquals("Cat", b.commands().get(0).category().toString());
        // The '{* grv *}' token resolves to r's own grv attribute, 5.
        assertEquals(5, g.devices().get("r").codeLength());
        assertEquals(2, a.commands().size());
        // destroy-command removed s, so b keeps only the inherited first command.
        assertEquals(1, b.commands().size());

        Tag t = g.tags().get("t");
        // count is maxIndex − minIndex + 1 = 3 − 1 + 1 = 3.
        assertEquals(3, t.count());
        // Positions start at 0 and indexes at minIndex 1: position 0 is index 1 ("Zone 1"), and
        // position 1 is index 2, which has its own label "Garage".
        assertEquals("Zone 1|Garage|Zone 3", t.label().toString(0) + "|" + t.label().toString(1) + "|" + t.label().toString(2));
        // The values are Z1, Z2 and Z3, so Z3 is at position 2, and an absent value gives −1.
        assertEquals(2, t.indexOf("Z3"));
        assertEquals(-1, t.indexOf("Z9"));
        assertEquals(2, a.tags().get("t2").count());
        assertEquals("Garage", a.tags().get("t2").label().toString(1));
        // reset-label drops the inherited labels, so position 1 (index 2) falls to "Slot %d",
        // which gives "Slot 2".
        assertEquals("Slot 2", b.tags().get("t2").label().toString(1));

        assertEquals("Zone", t.toString());
        assertEquals("Relay", g.devices().get("r").toString());
        Locale.setDefault(Locale.ITALIAN);
        assertEquals("Zona", t.toString());
        // The Italian index 2 label is kept literally as "100%". Index 3 uses its Italian label
        // "Box".
        assertEquals("100%|Box", t.label().toString(1) + "|" + t.label().toString(2));
        assertEquals("Relè", g.devices().get("r").toString());
        // a has only an untagged text, which serves every language.
        assertEquals("Alpha", a.toString());
        Locale.setDefault(Locale.FRENCH);
        // French falls back to the text without lang. r has none, so its uid is shown.
        assertEquals("Zone", t.toString());
        assertEquals("r", g.devices().get("r").toString());

        // The result follows the filter's order, b before a. The unknown zz is ignored, "a|First"
        // renames a, and r is dropped.
        g.filterAvailableDevices(new String[] {"b", "zz", "a|First"});
        assertEquals(List.of("b", "a"), uids(g.devices()));
        assertEquals("First", g.devices().get(1).toString());
        assertNull(g.devices().get("r"));
    }

    /** Readers load the same; malformed definitions are rejected. */
    @Test
    public void badDefinitionsAreRejected() throws Exception {
        // A Reader gives the same devices, in file order.
        assertEquals(List.of("a", "b", "r"), uids(Global.loadXML(new StringReader(XML)).devices()));
        // Each case must fail with a message that contains the given part.
        rejected("<global><device uid='x' colour='red'/></global>", "Unsupported attribute 'colour'");
        rejected("<global><widget/></global>", "Unsupported tag 'widget'");
        rejected("<global><inherit-device uid='x'/></global>", "Unable to find 'fromUid'");
        rejected("<global><device uid='x'><rewrite-tag fromUid='nope'/></device></global>", "'nope'");
        rejected("<global><tag uid='x' count='2' minIndex='1'/></global>", "cannot be used together");
        rejected("<global><tag uid='x'><label index='one'>A</label></tag></global>", "'index'");
    }

    /**
     * Only XmlPullParserException counts as rejection; any other exception propagates and fails
     * the test.
     */
    private static void rejected(String xml, String message) throws Exception {
        try {
            Global.loadXML(new StringReader(xml));
            fail(xml);
        } catch (XmlPullParserException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    /**
     * Keeps the list's order, so the assertions also check ordering.
     */
    private static List<String> uids(AbsList<Device> devices) {
        List<String> uids = new ArrayList<>();
        for (Device d : devices) uids.add(d.uid());
        return uids;
    }
}
