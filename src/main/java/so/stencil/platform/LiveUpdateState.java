package so.stencil.platform;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/** One grant's state for Live Update, opened under that grant's stored key. */
final class LiveUpdateState {
    /** The kind the sealed text is bound to. */
    static final String KIND = "activity";

    /** The suffix that turns a grant into its activity's notification id. */
    private static final String ID_SUFFIX = ".activity";

    final long seq;
    final long since;
    final String title;
    /** The phase the state names. */
    final Phase phase;
    /** The body line, possibly empty. */
    final String text;
    final String host;
    /** The pending ask id to answer with, null when there is none. */
    final String ask;

    private LiveUpdateState(Phase phase, long seq, long since, String title, String text,
            String host, String ask) {
        this.phase = phase;
        this.seq = seq;
        this.since = since;
        this.title = title;
        this.text = text;
        this.host = host;
        this.ask = ask;
    }

    /** The notification id every update and end of this grant tags. */
    static String id(String grant) {
        // For grant "g1" the id is "g1.activity". The id is also bound into the seal, so changing
        // this scheme makes text sealed for the old id fail to open.
        return grant + ID_SUFFIX;
    }

    /** Whether the id is this grant's activity id. */
    static boolean owns(String grant, String id) {
        return id.equals(id(grant));
    }

    boolean running() {
        return phase == Phase.WORKING || phase == Phase.WAITING;
    }

    /**
     * Opens a push state under the grant's stored key, as of nowSecs. The
     * seal is bound to the grant, its activity id and the kind. An ask opens
     * only while waiting and unexpired; otherwise {@link #ask} is null.
     *
     * @return the state, or null when no key is stored, the text does not
     *         open, or it is malformed or not version 1
     */
    static LiveUpdateState read(PushStore store, String grant, String state, long nowSecs) {
        PushStore.Key stored = store.key(grant);
        if (stored == null) {
            return null;
        }
        try {
            JSONObject push = new JSONObject(state);
            // A missing or non-string sealed field throws and returns null like any other
            // malformed push.
            String text = PushPayload.open(stored.key, grant, id(grant), KIND, string(push, "sealed"));
            return text == null ? null : opened(text, stored.host, nowSecs);
        } catch (JSONException error) {
            /* A bad push is a dropped notification, not a crash. */
            return null;
        }
    }

    /** Whether this update is the newest this activity has shown, recording
     *  its seq when it is.
     */
    boolean newer(PushStore store, String grant) throws IOException {
        return store.advance(grant, id(grant), seq);
    }

    /** Builds the state an opened text names, throwing when it is malformed. */
    private static LiveUpdateState opened(String text, String host, long nowSecs)
            throws JSONException {
        JSONObject state = new JSONObject(text);
        if (number(state, "v") != 1) {
            throw new JSONException("the text is not version 1");
        }
        String label = optional(state, "label");
        String message = optional(state, "message");
        Phase phase = Phase.of(string(state, "state"));
        // working, waiting and since are required even where unused, so a push lacking one is
        // malformed.
        long working = number(state, "working");
        long waiting = number(state, "waiting");
        long since = number(state, "since");
        long seq = number(state, "seq");
        /* Only an unexpired ask of a waiting state keeps an answer. */
        String ask = null;
        if (!state.isNull("ask")) {
            JSONObject payload = state.getJSONObject("ask");
            // The id must be a string even when the ask is then discarded.
            String id = string(payload, "id");
            // Expiry is exclusive: an ask whose expires equals nowSecs is already gone.
            if (phase == Phase.WAITING && number(payload, "expires") > nowSecs) {
                ask = id;
            }
        }
        /* A label names the notification; an unnamed one guards pluralization:
         * one agent needs no count, and a count renders only from two up. */
        if (!label.isEmpty()) {
            // A labelled state without a message falls back to the phase's plain line.
            return new LiveUpdateState(
                phase, seq, since, label, message.isEmpty() ? phase.plain : message, host, ask);
        }
        String title = phase.unnamed;
        // waiting 3 gives "3 agents need you", while 0 or 1 keeps the unnamed title. The message
        // may stay empty, leaving a card with a title only.
        if (phase == Phase.WAITING && waiting > 1) {
            title = waiting + " agents need you";
        } else if (phase == Phase.WORKING && working > 1) {
            title = working + " agents working";
        }
        return new LiveUpdateState(phase, seq, since, title, message, host, ask);
    }

    private static String string(JSONObject object, String name) throws JSONException {
        Object value = object.opt(name);
        if (!(value instanceof String)) {
            throw new JSONException(name + " is not a string");
        }
        return (String) value;
    }

    /** Reads a wire number, which a missing field or a non-number one faults. */
    private static long number(JSONObject object, String name) throws JSONException {
        Object value = object.opt(name);
        if (!(value instanceof Number)) {
            throw new JSONException(name + " is not a number");
        }
        // Fractions truncate toward zero, so 2.9 reads as 2.
        return ((Number) value).longValue();
    }

    /** A field the wire sends as a string or null: null is the empty default. */
    private static String optional(JSONObject object, String name) throws JSONException {
        // A missing field and a JSON null both read as empty.
        return object.isNull(name) ? "" : string(object, name);
    }

    /**
     * The phases a live-update state names. An unknown word reads as working.
     */
    enum Phase {
        WORKING("An agent is working", "Working"),
        WAITING("An agent needs you", "Waiting for you"),
        FINISHED("An agent finished", "Finished"),
        FAILED("An agent stopped with an error", "Stopped with an error");

        /** The title for an unnamed single agent. */
        private final String unnamed;

        /** The body line for a labelled one without a message. */
        private final String plain;

        Phase(String unnamed, String plain) {
            this.unnamed = unnamed;
            this.plain = plain;
        }

        /** The named phase, WORKING for any other word. */
        private static Phase of(String word) {
            // word is never null here, because string() rejects anything that is not a string.
            return switch (word) {
                case "waiting" -> WAITING;
                case "finished" -> FINISHED;
                case "failed" -> FAILED;
                default -> WORKING;
            };
        }
    }
}
