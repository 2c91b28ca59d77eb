/*
 * Renders a preview bitmap of one layer, and builds a copy of a layer stack with preview geometry
 * for one layer or for all of them. renderPiece looks up piece settings in the piece table by the
 * layer's field kind and type. It copies them into a reusable PieceResult with the stroke ratio
 * tripled, runs EffectRenderer.applyEffect into an output buffer, and copies the converted pixels
 * into an ARGB_8888 bitmap. createStateAt edits only the copied stack, placing shapes around the
 * centre of a w by h area.
 */
package jp.eltabex.android.settings;

import android.content.Context;
import android.graphics.Bitmap;

import jp.eltabex.android.imaging.ImageOps;
import jp.eltabex.android.drawing.ImageBuffer;
import jp.eltabex.android.model.shape.CircleShape;
import jp.eltabex.android.model.shape.ItemState;
import jp.eltabex.android.model.shape.PieceResult;
import jp.eltabex.android.model.shape.PieceTable;
import jp.eltabex.android.model.shape.Shape;
import jp.eltabex.android.model.shape.SpriteState;
import jp.eltabex.android.util.BitmapUtils;

public final class PieceRenderer {

    /**
     * The pixels, output and pieceResult arguments let callers reuse buffers between calls; any
     * that are null are allocated here at imageBuffer's size. The result is whatever
     * BitmapUtils.createBitmap returns, so it can be null, and then no pixels are copied.
     */
    public static Bitmap renderPiece(Context context, int index, ImageBuffer imageBuffer, LayerStack layerStack, PieceTable pieceTable, int[] pixels, ImageBuffer output, PieceResult pieceResult) {
        Shape layer = layerStack.getLayer(index);
        // The table entry is chosen by two keys: the field kind of index and the type of the layer
        // at that index.
        PieceResult lookup = pieceTable.lookup(ToolTypes.getFieldKind(index), layer.getType());
        if (pixels == null) {
            // One int per pixel of the source, so a 640 by 480 image needs 307200 entries. A
            // reused array must be at least the size of the bitmap made below.
            pixels = new int[(imageBuffer.width * imageBuffer.height)];
        }
        if (output == null) {
            output = new ImageBuffer();
            output.allocate(imageBuffer.width, imageBuffer.height, 4);
        }
        if (pieceResult == null) {
            pieceResult = PieceResult.empty();
        }
        // Every field is copied into pieceResult before any change, so the tripling below acts on
        // this copy. A reused pieceResult therefore starts again from the table value on each call
        // instead of growing on each call.
        pieceResult.piece.copyFrom(lookup.piece);
        pieceResult.slot.id = lookup.slot.id;
        pieceResult.slot.pieceIndex = lookup.slot.pieceIndex;
        pieceResult.slot.mode = lookup.slot.mode;
        pieceResult.slot.ratio = lookup.slot.ratio;
        // Example: a table strokeRatio of 0.5 becomes 1.5 for this render.
        pieceResult.piece.strokeRatio *= 3.0f;
        Bitmap bitmap;
        try {
            // The effect is drawn into output. If it throws, the bitmap takes imageBuffer's size
            // instead, but the pixels copied below still come from output.
            EffectRenderer.applyEffect(context, index, output, imageBuffer, null, layerStack, pieceResult, 1.0f, 1.0f, 1.0f, 1.0f, 0, 0, 0);
            bitmap = BitmapUtils.createBitmap(output.width, output.height, Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            bitmap = BitmapUtils.createBitmap(imageBuffer.width, imageBuffer.height, Bitmap.Config.ARGB_8888);
        }
        if (bitmap != null) {
            // The pixels are converted from output into the int array, then written with a stride
            // of the bitmap width. This fills the bitmap from its top-left corner, so output and
            // the array must cover at least the bitmap's width times height.
            ImageOps.convertPixels(pixels, output.pixels, output.width, output.height);
            bitmap.setPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        }
        return bitmap;
    }

    /**
     * Only the copy made from source is edited and returned. A start index of zero or more lays
     * out just that index, while a negative one covers indices 0 through 48.
     */
    public static LayerStack createStateAt(int startIndex, LayerStack source, int w, int h) {
        int end = startIndex;
        int firstIndex = startIndex;
        // a negative index lays out every layer
        if (end < 0) {
            firstIndex = 0;
            end = 48;
        }
        LayerStack layerStack = new LayerStack();
        source.copyTo(layerStack);
        for (int i = firstIndex; i <= end; i++) {
            float halfHeight = 0.5f * h;
            float halfWidth = 0.5f * w;
            // Each field kind writes to a fixed layer of the stack. Indices sharing a kind write
            // the same values again, and kinds 7 to 13 change nothing.
            switch (ToolTypes.getFieldKind(i)) {
                case 0:
                    layerStack.baseLayer.m00 = 24.0f;
                    break;
                case 1:
                    layerStack.frameLayer.centerX = halfWidth;
                    layerStack.frameLayer.centerY = halfHeight;
                    // Height comes from w and width from h; w 400 and h 300 give a height of 60
                    // and a width of 45.
                    layerStack.frameLayer.height = 0.15f * w;
                    layerStack.frameLayer.width = 0.15f * h;
                    break;
                case 2:
                    layerStack.maskLayer.centerX = halfWidth;
                    layerStack.maskLayer.centerY = halfHeight;
                    layerStack.maskLayer.height = 0.15f * w;
                    layerStack.maskLayer.width = 0.15f * h;
                    break;
                case 3:
                    layerStack.shadowLayer.centerX = halfWidth;
                    layerStack.shadowLayer.centerY = halfHeight;
                    layerStack.shadowLayer.stroke = 15.0f;
                    break;
                case 4:
                    layerStack.glowLayer.centerX = halfWidth;
                    layerStack.glowLayer.centerY = halfHeight;
                    layerStack.glowLayer.stroke = 15.0f;
                    break;
                case 5:
                    layerStack.gradientLayer.right = 0.15f * w;
                    layerStack.gradientLayer.top = layerStack.gradientLayer.right;
                    break;
                case 6:
                    layerStack.tintLayer.right = 0.15f * w;
                    layerStack.tintLayer.top = layerStack.tintLayer.right;
                    break;
                case 14:
                case 15:
                case 16:
                    // For kinds 14 to 16 the layer at i must be a CircleShape, or the cast throws
                    // ClassCastException.
                    CircleShape circleShape = (CircleShape) layerStack.getLayer(i);
                    // Example with w 400 and h 300: centerY 200, radius 150, and width and height
                    // both 75.
                    circleShape.centerY = halfWidth;
                    circleShape.radius = halfHeight;
                    circleShape.width = 0.25f * h;
                    circleShape.height = circleShape.width;
                    break;
                case 17:
                    SpriteState spriteState = (SpriteState) layerStack.getLayer(i);
                    spriteState.y = halfWidth;
                    spriteState.scaleX = halfHeight;
                    spriteState.scaleY = halfHeight;
                    spriteState.angle = halfHeight;
                    // A phase above 1 gets the slower speed of 0.375; otherwise the speed is 1.25.
                    // A duration of 24 is set only when frames is 0.
                    if (spriteState.phase > 1) {
                        spriteState.speed = 0.375f;
                    } else {
                        spriteState.speed = 1.25f;
                    }
                    if (spriteState.frames == 0) {
                        spriteState.duration = 24.0f;
                        break;
                    } else {
                        break;
                    }
                case 18:
                    ItemState itemState = (ItemState) layerStack.getLayer(i);
                    itemState.y = halfWidth;
                    // Example with h 300: scaleX 150, and scaleY and angle both 75.
                    itemState.scaleX = 0.5f * h;
                    itemState.scaleY = 0.25f * h;
                    itemState.angle = itemState.scaleY;
                    break;
                default:
                    break;
            }
        }
        return layerStack;
    }
}
