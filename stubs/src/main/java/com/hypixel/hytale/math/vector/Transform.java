/* Stand-in for the host's Transform type (stubs/, not the real server): a position and a rotation. */
package com.hypixel.hytale.math.vector;

import com.hypixel.hytale.codec.Codec;
import org.bson.BsonDocument;
import org.bson.BsonDouble;
import org.bson.BsonValue;
import org.joml.Vector3d;

import javax.annotation.Nonnull;
import java.util.Objects;

/** A position with a rotation. */
public class Transform {

    /**
     * Writes a transform as flat keys (X, Y, Z, Pitch, Yaw, Roll) of one document, so owners can
     * merge them into their own document. Null encodes to an empty document; a value without
     * "X" decodes to null; missing keys besides X read as 0.
     */
    public static final Codec<Transform> PARTIAL_TELEPORT_CODEC = new Codec<>() {
        @Nonnull
        @Override
        public BsonValue encode(Transform value) {
            BsonDocument document = new BsonDocument();
            if (value == null) {
                return document;
            }
            Vector3d p = value.getPosition();
            Rotation3f r = value.getRotation();
            document.put("X", new BsonDouble(p.x));
            document.put("Y", new BsonDouble(p.y));
            document.put("Z", new BsonDouble(p.z));
            document.put("Pitch", new BsonDouble(r.pitch()));
            document.put("Yaw", new BsonDouble(r.yaw()));
            document.put("Roll", new BsonDouble(r.roll()));
            return document;
        }

        @Override
        public Transform decode(BsonValue bson) {
            if (bson == null || !bson.isDocument() || !bson.asDocument().containsKey("X")) {
                return null;
            }
            BsonDocument d = bson.asDocument();
            Vector3d position = new Vector3d(number(d, "X"), number(d, "Y"), number(d, "Z"));
            Rotation3f rotation = new Rotation3f((float) number(d, "Pitch"), (float) number(d, "Yaw"), (float) number(d, "Roll"));
            return new Transform(position, rotation);
        }

        private double number(BsonDocument d, String key) {
            BsonValue v = d.get(key);
            return v != null && v.isNumber() ? v.asNumber().doubleValue() : 0.0;
        }
    };

    private final Vector3d position;
    private final Rotation3f rotation;

    public Transform(@Nonnull Vector3d position, @Nonnull Rotation3f rotation) {
        this.position = Objects.requireNonNull(position, "position");
        this.rotation = Objects.requireNonNull(rotation, "rotation");
    }

    @Nonnull
    public Vector3d getPosition() {
        return position;
    }

    @Nonnull
    public Rotation3f getRotation() {
        return rotation;
    }

    @Override
    public String toString() {
        return "Transform{" + position.x + "," + position.y + "," + position.z + " " + rotation + "}";
    }
}
