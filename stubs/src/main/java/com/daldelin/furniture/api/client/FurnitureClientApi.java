// Stand-in for the furniture mod's client API: piece transforms, and a ray test over the furniture boxes a session adds.
package com.daldelin.furniture.api.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.class_238;
import net.minecraft.class_243;

import org.joml.Matrix4f;

public final class FurnitureClientApi {
    /** A furniture box hit: its piece and the distance along the ray. */
    public record FurnitureRayHit(long pos, int subKey, double distance) {
    }

    private record Piece(long pos, int subKey, class_238 box) {
    }

    private static final List<Piece> PIECES = new ArrayList<>();

    private FurnitureClientApi() {
    }

    /**
     * The piece's model matrix: moved to its block (x 26 bits, z 26, y 12 of pos) plus the eye offset, then turned
     * about the block's vertical centre line by its quarter turns (rotation & 3), or by its yaw in 1/256 turns for
     * decor pieces.
     */
    public static Matrix4f pieceTransform(long pos, byte rotation, byte offset, byte yaw, boolean decor,
            double eyeX, double eyeY, double eyeZ) {
        int x = (int) (pos >> 38);
        int y = (int) (pos << 52 >> 52);
        int z = (int) (pos << 26 >> 38);
        float degrees = decor ? (yaw & 0xFF) * 360F / 256F : (rotation & 3) * 90F;
        return new Matrix4f()
                .translation((float) (x + eyeX), (float) (y + eyeY), (float) (z + eyeZ))
                .translate(0.5F, 0, 0.5F)
                .rotateY((float) Math.toRadians(-degrees))
                .translate(-0.5F, 0, -0.5F);
    }

    /** The nearest furniture box within maxDistance along the unit direction, skipping the piece at (pos, subKey). */
    public static FurnitureRayHit nearestFurnitureHit(class_243 origin, class_243 direction, double maxDistance,
            long skipPos, int skipSubKey) {
        class_243 end = origin.method_1019(direction.method_1021(maxDistance));
        FurnitureRayHit nearest = null;
        for (Piece piece : PIECES) {
            if (piece.pos() == skipPos && piece.subKey() == skipSubKey) continue;
            Optional<class_243> hit = piece.box().method_992(origin, end);
            if (hit.isEmpty()) continue;
            double distance = origin.method_1022(hit.get());
            if (nearest == null || distance < nearest.distance()) nearest = new FurnitureRayHit(piece.pos(), piece.subKey(), distance);
        }
        return nearest;
    }

    /** Adds a furniture box, in world coordinates, for the piece at (pos, subKey). */
    public static void addPiece(long pos, int subKey, class_238 box) {
        PIECES.add(new Piece(pos, subKey, box));
    }

    public static void clear() {
        PIECES.clear();
    }
}
