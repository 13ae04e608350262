/*
 * Routes JsEventHandler callbacks to a bridge. Each handle method casts its arguments and calls
 * exactly one send method, and the names of the two need not match. Each send method builds an
 * event type string with unscramble and passes it to dispatch. dispatch puts a second decoded
 * string in front of that type and hands the full name to bridge.deliver, together with the stored
 * flag, false, and a four-element list. The static counters flowState and flowCounter are shared
 * by all instances and written on every call, and the parity of each step picks the branch taken.
 * unscramble holds the BillingNetworkContext lock because it uses that class's static index and
 * byte2 fields as working state.
 */
package com.ironsource.adqualitysdk.sdk.webbridge;

import android.graphics.Color;
import android.graphics.PointF;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebView;

import java.util.Arrays;

import org.json.JSONObject;

/**
 * JsEventHandler that forwards each web event to the bridge under a decoded event name.
 */
final class WebEventBridge$15 extends JsEventHandler {
    // Counters stepped on every call to pick the branch taken.
    private static int flowState;
    /**
     * Starts at 1 while flowState starts at 0. Each method reads one counter and stores into the
     * other, so their values depend on the order of calls across all instances.
     */
    private static int flowCounter = 1;
    // Masks mixed into every decoded character.
    private static long decodeMaskLong;
    private static int decodeMaskInt;
    private static char decodeMaskChar = '\u6e68';
    /**
     * Receives every event built by dispatch; it is set only in the constructor.
     */
    private WebEventBridge bridge;
    /**
     * Passed unchanged as the second argument of each deliver call.
     */
    private boolean flag;

    WebEventBridge$15(WebEventBridge bridge, boolean flag) {
        super();
        this.bridge = bridge;
        this.flag = flag;
    }

    @Override
    public final void handleEvent(JSONObject event, Object webView, Object view) {
        // Worked example: with flowState 0, step is 65 and flowCounter becomes 65, and the odd
        // step selects branch 15.
        int step = flowState + 65;
        flowCounter = step % 128;
        int branch = step % 2 == 0 ? 28 : 15;
        // The casts happen here, so a value that is not a WebView or View throws
        // ClassCastException before anything is sent.
        sendAck(event, (WebView) webView, (View) view);
        if (branch != 15) {
            throw null;
        }
    }

    @Override
    public final void handleEventWithArg(JSONObject event, Object webView, Object other, Object view) {
        // Worked example: with flowCounter 1, step is 34 and flowState becomes 34, and the even
        // step selects branch 41.
        int step = flowCounter + 33;
        flowState = step % 128;
        int branch = step % 2 != 0 ? 25 : 41;
        sendErrorWithArg(event, (WebView) webView, other, (View) view);
        if (branch == 25) {
            ((WebEventBridge$15) null).superHashCode();
            throw null;
        }
    }

    @Override
    public final void handleResult(JSONObject event, Object webView, Object view) {
        int step = flowState + 7;
        flowCounter = step % 128;
        int branch = step % 2 == 0 ? 1 : 0;
        sendResult(event, (WebView) webView, (View) view);
        if (branch == 1) {
            ((WebEventBridge$15) null).superHashCode();
            throw null;
        }
    }

    @Override
    public final void handleError(JSONObject event, Object webView, Object view) {
        // This method writes only flowCounter, so both steps here are derived from the same
        // flowState value.
        int step = flowState + 107;
        flowCounter = step % 128;
        int parity = step % 2;
        sendClose(event, (WebView) webView, (View) view);
        int nextStep = flowState + 43;
        flowCounter = nextStep % 128;
        if ((nextStep % 2 == 0 ? 0 : 1) != 0) {
            return;
        }
        int fault = 57 / 0;
    }

    @Override
    public final void handleCancel(JSONObject event, Object webView, Object view) {
        int step = flowState + 1;
        flowCounter = step % 128;
        int parity = step % 2;
        sendError(event, (WebView) webView, (View) view);
        // Same as the first step: flowState is not written in between, so it is read unchanged.
        int nextStep = flowState + 93;
        flowCounter = nextStep % 128;
        int nextParity = nextStep % 2;
    }

    @Override
    public final void handleCancelWithArg(JSONObject event, Object webView, Object other, Object view) {
        int step = flowState + 89;
        flowCounter = step % 128;
        int branch = step % 2 == 0 ? 0 : 1;
        sendResultWithArg(event, (WebView) webView, other, (View) view);
        if (branch == 0) {
            int fault = 49 / 0;
        }
        // sendResultWithArg writes only flowState, so flowCounter still holds the value stored
        // above. Worked example: with flowState 0, step is 89, nextStep is 89 + 67 = 156, and
        // flowState becomes 28.
        int nextStep = flowCounter + 67;
        flowState = nextStep % 128;
        if ((nextStep % 2 != 0 ? 23 : 71) != 71) {
            throw null;
        }
    }

    @Override
    public final void handleClose(JSONObject event, Object webView, Object view) {
        int step = flowCounter + 49;
        flowState = step % 128;
        int branch = step % 2 != 0 ? 65 : 96;
        sendEvent(event, (WebView) webView, (View) view);
        if (branch != 96) {
            ((WebEventBridge$15) null).superHashCode();
            throw null;
        }
        int nextStep = flowCounter + 121;
        flowState = nextStep % 128;
        if ((nextStep % 2 != 0 ? 79 : 62) != 62) {
            int fault = 69 / 0;
        }
    }

    @Override
    public final void handleCloseWithArg(JSONObject event, Object webView, Object other, Object view) {
        int step = flowCounter + 41;
        flowState = step % 128;
        int branch = step % 2 != 0 ? 59 : 16;
        sendEventWithArg(event, (WebView) webView, other, (View) view);
        if (branch == 59) {
            ((WebEventBridge$15) null).superHashCode();
            throw null;
        }
    }

    @Override
    public final void sendEvent(JSONObject jsonObject, WebView webView, View view) {
        int step = flowState + 35;
        flowCounter = step % 128;
        int parity = step % 2;
        // The seed and offset for unscramble come from platform calls with constant arguments,
        // View.combineMeasuredStates and Color.blue.
        this.dispatch(unscramble((char) View.combineMeasuredStates(0, 0),
                "", "\0\0\0\0",
                Color.blue(0) + 959812732, "").intern(), jsonObject, webView, null, view);
        int nextStep = flowState + 119;
        flowCounter = nextStep % 128;
        int nextParity = nextStep % 2;
    }

    @Override
    public final void sendResult(JSONObject jsonObject, WebView webView, View view) {
        int step = flowState + 7;
        flowCounter = step % 128;
        // The parity of step picks one of two seed expressions, both built from 60715 and the
        // jump-tap timeout. The offset comes from Process.getGidForName.
        this.dispatch(unscramble((step % 2 == 0 ? 1 : 0) != 1 ? (char) (60715 - (ViewConfiguration.getJumpTapTimeout() >> 16))
                : (char) (60715 << ViewConfiguration.getJumpTapTimeout() - 50),
                "",
                "\0\0\0\0", -1 - android.os.Process.getGidForName(""), "").intern(), jsonObject,
                webView, null, view);
    }

    @Override
    public final void sendResultWithArg(JSONObject jsonObject, WebView webView, Object other, View view) {
        int step = flowCounter + 15;
        flowState = step % 128;
        int parity = step % 2;
        // The seed is the double-tap timeout shifted right 16 bits. The offset adds the sign of
        // the scroll friction (1, 0 or -1) to -492716733.
        char seed = (char) (ViewConfiguration.getDoubleTapTimeout() >> 16);
        float scrollFriction = ViewConfiguration.getScrollFriction();
        this.dispatch(unscramble(seed, "", "\0\0\0\0",
                (scrollFriction > 0.0F ? 1 : scrollFriction == 0.0F ? 0 : -1) - 492716733, "")
                .intern(), jsonObject, webView, other, view);
        int nextStep = flowCounter + 95;
        flowState = nextStep % 128;
        if ((nextStep % 2 != 0 ? 49 : 74) == 49) {
            ((WebEventBridge$15) null).superHashCode();
            throw null;
        }
    }

    @Override
    public final void sendErrorWithArg(JSONObject jsonObject, WebView webView, Object other, View view) {
        int step = flowCounter + 59;
        flowState = step % 128;
        int parity = step % 2;
        // The seed subtracts the key-repeat timeout shifted right 16 bits from 17737. The offset
        // adds the edge slop shifted the same way to -1418092400.
        this.dispatch(unscramble((char) (17737 - (ViewConfiguration.getKeyRepeatTimeout() >> 16)),
                "",
                "\0\0\0\0", (ViewConfiguration.getEdgeSlop() >> 16) - 1418092400, "").intern(),
                jsonObject, webView, other, view);
        int nextStep = flowCounter + 59;
        flowState = nextStep % 128;
        if ((nextStep % 2 != 0 ? 14 : 93) != 93) {
            throw null;
        }
    }

    @Override
    public final void sendError(JSONObject jsonObject, WebView webView, View view) {
        int step = flowState + 91;
        flowCounter = step % 128;
        int branch = step % 2 == 0 ? 26 : 18;
        int fallback = 1;
        char seed;
        float length;
        // An odd step (branch 18) takes the first pair and an even step the second. The pairs
        // differ in the seed expression and in the PointF length, 0 versus 2, whose sign then
        // gives the offset 0 or 1.
        if (branch != 26) {
            seed = (char) (TextUtils.lastIndexOf("", '0') + 1);
            length = PointF.length(0.0F, 0.0F);
        } else {
            seed = (char) (1 << TextUtils.lastIndexOf("", '&'));
            length = PointF.length(0.0F, 2.0F);
        }
        this.dispatch(unscramble(seed, "", "\0\0\0\0",
                length > 0.0F ? 1 : length == 0.0F ? 0 : -1, "").intern(), jsonObject, webView, null,
                view);
        int nextStep = flowState + 113;
        flowCounter = nextStep % 128;
        if ((nextStep % 2 == 0 ? 0 : fallback) == 0) {
            throw null;
        }
    }

    @Override
    public final void sendClose(JSONObject jsonObject, WebView webView, View view) {
        int step = flowCounter + 61;
        flowState = step % 128;
        if (step % 2 != 0) {}
        // Seed and offset come from Color.red(0) and TextUtils.indexOf on empty strings.
        this.dispatch(unscramble((char) Color.red(0), "",
                "\0\0\0\0", TextUtils.indexOf("", "", 0), "").intern(), jsonObject, webView, null,
                view);
        int nextStep = flowCounter + 25;
        flowState = nextStep % 128;
        int nextParity = nextStep % 2;
    }

    @Override
    public final void sendEventWithArg(JSONObject jsonObject, WebView webView, Object other, View view) {
        int step = flowCounter + 121;
        flowState = step % 128;
        char seed;
        int offset;
        // An odd step uses gravity 1 and divides -1 by the modifier mask cast to byte. An even
        // step uses gravity 0 and subtracts that byte from -1.
        if ((step % 2 != 0 ? 29 : 36) != 36) {
            seed = (char) Gravity.getAbsoluteGravity(1, 0);
            offset = -1 / (byte) KeyEvent.getModifierMetaStateMask();
        } else {
            seed = (char) Gravity.getAbsoluteGravity(0, 0);
            offset = -1 - (byte) KeyEvent.getModifierMetaStateMask();
        }
        this.dispatch(unscramble(seed,
                "",
                "\0\0\0\0", offset, "").intern(), jsonObject, webView, other, view);
    }

    @Override
    public final void sendAck(JSONObject jsonObject, WebView webView, View view) {
        int step = flowState + 75;
        flowCounter = step % 128;
        // An even step takes the first expression and an odd step the second. They differ in how
        // far the long-press timeout is shifted and in whether 402621040 is combined with the
        // trimmed length by remainder or by addition.
        this.dispatch(((step % 2 == 0 ? 0 : 1) != 1
                ? unscramble((char) (ViewConfiguration.getLongPressTimeout() >> 35),
                "", "\0\0\0\0",
                402621040 % TextUtils.getTrimmedLength(""), "")
                : unscramble((char) (ViewConfiguration.getLongPressTimeout() >> 16),
                "", "\0\0\0\0",
                TextUtils.getTrimmedLength("") + 402621040, "")).intern(), jsonObject, webView, null,
                view);
        int nextStep = flowState + 77;
        flowCounter = nextStep % 128;
        int nextParity = nextStep % 2;
    }

    /**
     * Every send method ends here. The list always holds four entries in the order event, web
     * view, extra argument, view, and the three-argument send methods pass null as the extra
     * argument.
     */
    private void dispatch(String type, JSONObject jsonObject, WebView webView, Object other, View view) {
        // The event name is a decoded prefix followed by the given type.
        bridge.deliver(new StringBuilder()
                .append(unscramble((char) (26395 - KeyEvent.keyCodeFromString("")),
                "",
                "\0\0\0\0", 778026648 - TextUtils.lastIndexOf("", '0', 0, 0), "").intern())
                .append(type).toString(), this.flag, false, Arrays.asList(jsonObject, webView, other, view));
        // The counters are updated only after deliver returns, so a throwing deliver leaves them
        // as they were before this step.
        int step = flowState + 51;
        flowCounter = step % 128;
        int parity = step % 2;
    }

    // Decodes the data chars with a rolling 4-char key and state, both seeded from the arguments.
    private static String unscramble(char seed, String data, String state, int offset, String key) {
        // A null key or state reaches clone below and throws NullPointerException. A null data
        // throws when its length is read.
        char[] keyChars = key != null ? key.toCharArray() : null;
        char[] stateChars = state != null ? state.toCharArray() : null;
        char[] dataChars = data != null ? data.toCharArray() : null;
        String result;
        // Lock to prevent concurrent access to static variables.
        synchronized (BillingNetworkContext.lock) {
            char[] keyWork = keyChars.clone();
            char[] stateWork = stateChars.clone();
            // The seed is folded into the first key char and the offset added to the third state
            // char before the loop, so both affect every later output char.
            keyWork[0] = (char) (seed ^ keyWork[0]);
            stateWork[2] += (char) offset;
            int length = dataChars.length;
            char[] output = new char[length];
            // index is static in another class, so it must be reset and used only while the lock
            // is held. Otherwise a concurrent caller could move it mid-loop.
            BillingNetworkContext.index = 0;
            while (BillingNetworkContext.index < length) {
                // Slots rotate through 0 to 3: at index 0 the state slot is 2 and the target slot
                // is 3, and at index 1 they are 3 and 0.
                int stateSlot = (BillingNetworkContext.index + 2) % 4;
                int targetSlot = (BillingNetworkContext.index + 3) % 4;
                // The next key char is the key at index mod 4 times 32718, plus the state char,
                // reduced modulo 65535.
                BillingNetworkContext.byte2 = (char) ((keyWork[BillingNetworkContext.index % 4] * 32718 + stateWork[stateSlot]) % 65535);
                // Uses the key at the target slot with the same state char and keeps the quotient
                // by 65535 rather than the remainder.
                stateWork[targetSlot] = (char) ((keyWork[targetSlot] * 32718 + stateWork[stateSlot]) / 65535);
                // Written only after the state update, because that update must read the old key
                // char at this slot.
                keyWork[targetSlot] = BillingNetworkContext.byte2;
                int position = BillingNetworkContext.index;
                char current = dataChars[BillingNetworkContext.index];
                // The data char is XORed with the newest key char and the three masks, and the
                // result is narrowed back to a 16-bit char.
                output[position] = (char) (int) (keyWork[targetSlot] ^ current ^ decodeMaskLong ^ decodeMaskInt ^ decodeMaskChar);
                BillingNetworkContext.index++;
            }
            result = new String(output);
        }
        return result;
    }

    /**
     * Calls the superclass hashCode directly, so any override in this class is skipped.
     */
    private int superHashCode() {
        return super.hashCode();
    }
}
