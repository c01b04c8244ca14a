/*
 * Reads and writes the channel API's protobuf messages by hand, using protobuf's CodedInputStream
 * and CodedOutputStream. Parsing walks the tags, takes the field number from tag >>> 3, and reads
 * each nested message by copying its bytes into a fresh stream; unknown fields are skipped.
 * Writing builds each nested message in its own buffer and writes it as length-delimited bytes,
 * leaving out empty strings and a zero count, as proto3 does. Strings are never null, because
 * builders and constructors turn null into "".
 */
package app.stream;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The channel API's messages in protobuf's wire format:
 * ChannelResponse { Data data = 1; } Data { int32 count = 1; repeated ChannelItem items = 2;
 * repeated Segment segments = 3; } ChannelItem { string url = 1; string id = 2; string rate = 3;
 * string definition = 4; } Segment { string id = 1; string link = 2; }
 */
public final class ChannelProto {
    /**
     * No instances; the class only groups the message types.
     */
    private ChannelProto() {
    }

    public static final class ChannelItem {
        /**
         * All four fields are empty; an item with nothing set equals this one.
         */
        public static final ChannelItem DEFAULT_INSTANCE = new Builder().build();
        private final String url;
        private final String id;
        private final String rate;
        private final String definition;

        /**
         * Copies the builder's values, so later builder changes do not touch a built item.
         */
        private ChannelItem(Builder b) {
            url = b.url;
            id = b.id;
            rate = b.rate;
            definition = b.definition;
        }

        public String getUrl() {
            return url;
        }

        public String getId() {
            return id;
        }

        public String getRate() {
            return rate;
        }

        public String getDefinition() {
            return definition;
        }

        /**
         * Gives a builder with the same values, for changing single fields of an otherwise
         * immutable item.
         */
        public Builder toBuilder() {
            return new Builder().setUrl(url).setId(id).setRate(rate).setDefinition(definition);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ChannelItem)) return false;
            ChannelItem other = (ChannelItem) o;
            // Fields are never null, so plain equals works; two items are equal when all four
            // strings match.
            return url.equals(other.url) && id.equals(other.id) && rate.equals(other.rate)
                    && definition.equals(other.definition);
        }

        @Override
        public int hashCode() {
            return Objects.hash(url, id, rate, definition);
        }

        static ChannelItem read(CodedInputStream in) throws IOException {
            Builder b = new Builder();
            // readTag gives 0 at the end of the input, which ends the loop. Example: tag 0x12 is
            // field 2 (0x12 >>> 3) with wire type 2, so the id is read.
            for (int tag; (tag = in.readTag()) != 0; ) {
                switch (tag >>> 3) {
                    case 1: b.setUrl(in.readString()); break;
                    case 2: b.setId(in.readString()); break;
                    case 3: b.setRate(in.readString()); break;
                    case 4: b.setDefinition(in.readString()); break;
                    // Skipping by the full tag reads past an unknown field whatever its wire type.
                    default: in.skipField(tag);
                }
            }
            return b.build();
        }

        void write(CodedOutputStream out) throws IOException {
            // Empty strings are not written, so they read back as the "" defaults.
            writeString(out, 1, url);
            writeString(out, 2, id);
            writeString(out, 3, rate);
            writeString(out, 4, definition);
        }

        public static final class Builder {
            private String url = "";
            private String id = "";
            private String rate = "";
            private String definition = "";

            public Builder setUrl(String url) {
                // Null becomes "", so getters and equals never see null.
                this.url = url == null ? "" : url;
                return this;
            }

            public Builder setId(String id) {
                this.id = id == null ? "" : id;
                return this;
            }

            public Builder setRate(String rate) {
                this.rate = rate == null ? "" : rate;
                return this;
            }

            public Builder setDefinition(String definition) {
                this.definition = definition == null ? "" : definition;
                return this;
            }

            public ChannelItem build() {
                return new ChannelItem(this);
            }
        }
    }

    public static final class Segment {
        private final String id;
        private final String link;

        public Segment(String id, String link) {
            // Null becomes "", matching what read gives for missing fields.
            this.id = id == null ? "" : id;
            this.link = link == null ? "" : link;
        }

        public String getId() {
            return id;
        }

        public String getLink() {
            return link;
        }

        /**
         * Missing fields stay "", the same as the proto3 default.
         */
        static Segment read(CodedInputStream in) throws IOException {
            String id = "";
            String link = "";
            for (int tag; (tag = in.readTag()) != 0; ) {
                switch (tag >>> 3) {
                    case 1: id = in.readString(); break;
                    case 2: link = in.readString(); break;
                    default: in.skipField(tag);
                }
            }
            return new Segment(id, link);
        }

        void write(CodedOutputStream out) throws IOException {
            writeString(out, 1, id);
            writeString(out, 2, link);
        }
    }

    public static final class Data {
        /**
         * Written only when nonzero, so 0 and an absent count read back the same.
         */
        public int count;
        public List<ChannelItem> items = new ArrayList<>();
        public List<Segment> segments = new ArrayList<>();

        public int getCount() {
            return count;
        }
    }

    public static final class ChannelResponse {
        public static final Parser PARSER = new Parser();
        private final Data data;

        public ChannelResponse(Data data) {
            this.data = data;
        }

        public Data getData() {
            return data;
        }

        /**
         * getData is null when field 1 never appears. Several field-1 entries merge into one Data,
         * which collects the items and segments of all of them.
         */
        public static ChannelResponse parseFrom(byte[] bytes) throws IOException {
            CodedInputStream in = CodedInputStream.newInstance(bytes);
            Data data = null;
            for (int tag; (tag = in.readTag()) != 0; ) {
                if (tag >>> 3 != 1) {
                    in.skipField(tag);
                    continue;
                }
                // Reusing the same Data merges repeated occurrences of field 1, as protobuf does
                // for embedded messages.
                data = data == null ? new Data() : data;
                // The length prefix becomes a limit, so the inner readTag returns 0 at the end of
                // Data instead of reading the next outer field.
                int limit = in.pushLimit(in.readRawVarint32());
                for (int t; (t = in.readTag()) != 0; ) {
                    switch (t >>> 3) {
                        // If count appears more than once, the last value wins.
                        case 1: data.count = in.readInt32(); break;
                        // nested copies the length-prefixed bytes of one item into a fresh stream,
                        // so the item's own loop stops at the item's end.
                        case 2: data.items.add(ChannelItem.read(nested(in))); break;
                        case 3: data.segments.add(Segment.read(nested(in))); break;
                        default: in.skipField(t);
                    }
                }
                // Restores the outer limit, so the outer loop carries on after Data.
                in.popLimit(limit);
            }
            return new ChannelResponse(data);
        }

        public byte[] toByteArray() {
            try {
                ByteArrayOutputStream whole = new ByteArrayOutputStream();
                CodedOutputStream out = CodedOutputStream.newInstance(whole);
                // Null data writes no field and gives an empty array; parsing that back gives null
                // data again.
                if (data != null) {
                    writeMessage(out, 1, dataOut -> {
                        if (data.count != 0) dataOut.writeInt32(1, data.count);
                        // Items and segments are written in list order, so their order survives a
                        // round trip.
                        for (ChannelItem item : data.items) writeMessage(dataOut, 2, item::write);
                        for (Segment segment : data.segments) writeMessage(dataOut, 3, segment::write);
                    });
                }
                out.flush();
                return whole.toByteArray();
            } catch (IOException e) {
                // The writes go to a ByteArrayOutputStream; any IOException is rethrown as
                // IllegalStateException, so callers handle no checked exception.
                throw new IllegalStateException(e);
            }
        }
    }

    public static final class Parser {
        /**
         * Instance form of ChannelResponse.parseFrom, for code that takes a parser object.
         */
        public ChannelResponse parseFrom(byte[] bytes) throws IOException {
            return ChannelResponse.parseFrom(bytes);
        }
    }

    private static CodedInputStream nested(CodedInputStream in) throws IOException {
        // Reads a varint length and that many bytes, which are then parsed on their own.
        return CodedInputStream.newInstance(in.readByteArray());
    }

    private interface Part {
        void write(CodedOutputStream out) throws IOException;
    }

    /**
     * The part is written to its own buffer first, because its length must come before its bytes;
     * writeByteArray then writes the tag, the length and the data. Example: an item with only url
     * "a" is 3 bytes, written as field 2 with length 3 followed by those bytes.
     */
    private static void writeMessage(CodedOutputStream out, int field, Part part) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CodedOutputStream partOut = CodedOutputStream.newInstance(bytes);
        part.write(partOut);
        partOut.flush();
        out.writeByteArray(field, bytes.toByteArray());
    }

    private static void writeString(CodedOutputStream out, int field, String value) throws IOException {
        // value must not be null; the message classes never hold null strings.
        if (!value.isEmpty()) out.writeString(field, value);
    }
}
