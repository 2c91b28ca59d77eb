/*
 * Builds icon shapes from point buffers and draws them onto an Android Canvas. Most routines
 * allocate fixed-size coordinate arrays and pass them with a bounding box to a NativePath call.
 * They then read the arrays back as points, per-segment end indices and modes, and either turn
 * them into a Path or hand them to drawPathSegments, which dispatches on each segment's mode.
 * Static methods take all drawing input as parameters, while the instance methods also read the
 * shared settings field, and addShapePath maps settings.code onto one of the add* path builders.
 * Several methods leave the canvas matrix, the clip or the caller's RectF changed, as noted where
 * that happens.
 */
package jp.eltabex.android.drawing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import jp.eltabex.android.shape.NativePath;
import jp.eltabex.android.util.BitmapUtils;

/**
 * アイコン画像描画関連クラス<br>
 * 描画セッティングを各メソッドに渡さなくてもよいように作られたクラス
 */
public final class IconDrawer {
	/**
	 * Shape settings read by the instance methods (style, strokeRatio, mode, code, offsetX,
	 * offsetY, spin). Only addShapePath and addCircleAndStrokeWidth check it for null; the drawing
	 * methods dereference it directly, so it must be set before any of them runs.
	 */
	public ShapeStyle settings = null;

	/**
	 * ビットマップにPath描画する
	 */
	public static void drawCachedBitmapShape(Canvas drawCanvas,
											 int bitmapWidth, int bitmapHeight,
											 RectF shapeRect,
											 int drawColor) {
		// Draws mode 7's segments into an off-screen ARGB_8888 bitmap of the given size, then
		// composites that bitmap onto drawCanvas. Because drawPathSegments runs with isClear true,
		// clear-type segments erase pixels of this bitmap only, so those holes show whatever
		// drawCanvas already held instead of erasing it. Any exception leaves drawCanvas
		// untouched, and the finally block hands the bitmap, possibly still null, to
		// recycleBitmap.
		Bitmap bitmap = null;
		try {
			bitmap = BitmapUtils.createBitmap(
					bitmapWidth, bitmapHeight,
					Bitmap.Config.ARGB_8888
			);
			// A null bitmap skips all drawing; the finally block still runs.
			if( bitmap != null) {
				Canvas canvas = new Canvas(bitmap);
				canvas.drawColor( 0x00000000);
				// 描画の準備
				Paint paint = new Paint( Paint.ANTI_ALIAS_FLAG );
				paint.setColor( drawColor);
				paint.setStyle( Paint.Style.FILL);
				paint.setAntiAlias( true);
				// Fixed 50-slot buffers: after the call the arrays are read as up to 50 points and
				// 50 segments, and pathpointnums[0] is read as the segment count.
				float xpoints[] = new float[50];
				float ypoints[] = new float[50];
				int endpoints[] = new int[50];
				int modes[] = new int[50];
				int mode = 7;
				float control = 0f;
				int pathpointnums[] = { 0};
				NativePath.j(xpoints, ypoints, endpoints, modes, pathpointnums, mode, shapeRect.left, shapeRect.top, shapeRect.right, shapeRect.bottom, control);
				int pathpointnum = pathpointnums[0];
				// The same paint fills both paint slots, so first-paint and second-paint segment
				// types look alike; Color.BLACK only colors the clear paint, whose CLEAR mode
				// zeroes pixels regardless of color.
				drawPathSegments( canvas, xpoints, ypoints, endpoints, modes, pathpointnum, paint, paint, Color.BLACK, true);

				// The bitmap is placed at drawCanvas's origin under its current matrix, so
				// shapeRect must already be in drawCanvas's coordinates.
				drawCanvas.drawBitmap( bitmap, 0.0f, 0.0f, null);
			}
		}
		catch( Exception ex) {
			// 描画に失敗した場合は何も描かない
		}
		finally {
			BitmapUtils.recycleBitmap(bitmap);
		}
	}

	/**
	 * ビットマップにPath描画する(形状8)
	 */
	public static void drawCachedBitmapShapeVariant(Canvas drawCanvas,
													int bitmapWidth, int bitmapHeight,
													RectF shapeRect,
													int drawColor) {
		// Same flow as drawCachedBitmapShape, differing only in passing mode 8 to NativePath.j.
		Bitmap bitmap = null;
		try {
			bitmap = BitmapUtils.createBitmap(
					bitmapWidth, bitmapHeight,
					Bitmap.Config.ARGB_8888
			);
			if( bitmap != null) {
				Canvas canvas = new Canvas(bitmap);
				canvas.drawColor( 0x00000000);
				// 描画の準備
				Paint paint = new Paint( Paint.ANTI_ALIAS_FLAG );
				paint.setColor( drawColor);
				paint.setStyle( Paint.Style.FILL);
				paint.setAntiAlias( true);
				float xpoints[] = new float[50];
				float ypoints[] = new float[50];
				int endpoints[] = new int[50];
				int modes[] = new int[50];
				int mode = 8;
				float control = 0f;
				int pathpointnums[] = { 0};
				NativePath.j(xpoints, ypoints, endpoints, modes, pathpointnums, mode, shapeRect.left, shapeRect.top, shapeRect.right, shapeRect.bottom, control);
				int pathpointnum = pathpointnums[0];
				drawPathSegments( canvas, xpoints, ypoints, endpoints, modes, pathpointnum, paint, paint, Color.BLACK, true);

				drawCanvas.drawBitmap( bitmap, 0.0f, 0.0f, null);
			}
		}
		catch( Exception ex) {
			// 描画に失敗した場合は何も描かない
		}
		finally {
			BitmapUtils.recycleBitmap(bitmap);
		}
	}

	/**
	 * ネイティブで求めた線分を描画する
	 */
	public static void drawStrokedShape( Canvas drawCanvas, PointF drawCenter, float widthRatio, float heightRatio, float degreeRotation, int pointcode, int drawColor) {

		//パスデータオブジェクト生成
		Path pathData = new Path();

		// 各パスポイントを取得
		float xpoints[] = new float[300];
		// After the NativePath.i call the arrays are read as a list of closed polygons: endpoints
		// holds cumulative exclusive end indices into xpoints/ypoints, modes and widths hold one
		// entry per polygon, and a zero end index stops the walk. Each polygon is a moveTo, lineTo
		// for the rest, close, then drawn and reset so polygons never merge into one path.
		float ypoints[] = new float[300];
		int endpoints[] = new int[100];
		int modes[] = new int[100];
		float widths[] = new float[100];

		NativePath.i(xpoints, ypoints, endpoints, modes, widths, drawCenter.x, drawCenter.y, widthRatio, heightRatio, degreeRotation, pointcode);

		//描画の準備
		Canvas canvas = drawCanvas;
		Paint paint = new Paint( Paint.ANTI_ALIAS_FLAG);
		paint.setColor( drawColor);
		paint.setStyle( Paint.Style.STROKE);
		paint.setAntiAlias( true);
		// i is the shared point cursor and is never reset between polygons, so each polygon starts
		// where the previous one ended. Example: endpoints {3, 7, 0} draws points 0–2, then points
		// 3–6, then stops.
		int i = 0;
		// 終点が0になるまで描画する
		for( int terN =0; endpoints[ terN] != 0; ++terN) {
			pathData.moveTo( xpoints[ i], ypoints[ i] );
			++i;
			for(; i < endpoints[ terN]; ++i) {
				pathData.lineTo(xpoints[ i], ypoints[ i] );
			}
			//閉じる
			pathData.close();
			paint.setStrokeWidth( widths[ terN]);
			// Mode 1 strokes with that polygon's width; every other mode fills, where the width
			// has no visible effect.
			paint.setStyle( modes[ terN] != 1 ? Paint.Style.FILL: Paint.Style.STROKE);
			//パスを描画
			canvas.drawPath(pathData, paint);
			//パスをリセット
			pathData.reset();
		}
	}

	/**
	 * トーラス形状のアイコンを描画する
	 */
	public static void drawRingIcon( Canvas drawCanvas, RectF rect, int orgColor) {
		// 描画の準備
		Canvas canvas = drawCanvas;
		// Fills three concentric circles centred in rect, largest first so each smaller one covers
		// the middle of the one before. Each uses orgColor's RGB with its own alpha (0x3a, 0x5f,
		// then opaque), after masking off orgColor's alpha, so 0x80FF0000 contributes 0xFF0000.
		// Radii come from the width only: a 100×100 rect gives centre (50, 50) and radii 50, 31.25
		// and 18.75; the height only places the centre vertically.
		Paint paint = new Paint( Paint.ANTI_ALIAS_FLAG);
		paint.setStyle( Paint.Style.FILL);
		paint.setAntiAlias( true);

		float xpoints[] = new float[50];
		float ypoints[] = new float[50];
		int endpoints[] = new int[50];
		int ringColors[] = new int[50];

		// 色部分のみ取り出す
		int color = 0xffffff & orgColor;

		float left = rect.left;
		float top = rect.top;
		float right = rect.right;
		float bottom = rect.bottom;
		float w = Math.abs( right - left);
		float h = Math.abs( bottom - top);
		float r = w * 0.5F;
		float cx = left + r;
		float cy = top + h * 0.5F;

		// 外側の円
		xpoints[ 0] = cx;
		// Each circle takes two point slots: the centre, then a slot whose x holds the radius;
		// endpoints[k] is the slot where the next circle begins.
		ypoints[ 0] = cy;
		xpoints[ 1] = r;
		ringColors[ 0] = 0x3a000000 | color;
		endpoints[ 0] = 2;

		// 中間の円
		xpoints[ 2] = cx;
		ypoints[ 2] = cy;
		xpoints[ 3] = 0.625F * w * 0.5F;
		ringColors[ 1] = 0x5f000000 | color;
		endpoints[ 1] = 4;

		// 内側の円
		xpoints[ 4] = cx;
		ypoints[ 4] = cy;
		xpoints[ 5] = w * 0.375F * 0.5F;
		ringColors[ 2] = 0xff000000 | color;
		endpoints[ 2] = 6;

		int pathpointnum = 3;
		Path pathData = new Path();
		int poi = 0;
		// poi jumps to endpoints[ter] after each circle, so it visits slots 0, 2 and 4.
		for( int ter = 0; ter < pathpointnum; ++ter) {
			int seg = endpoints[ ter];
			float x = xpoints[ poi];
			float y = ypoints[ poi];
			float radius = xpoints[ poi + 1];
			paint.setColor( ringColors[ ter]);
			pathData.addCircle(x, y, radius, Path.Direction.CW);
			canvas.drawPath(pathData, paint);
			pathData.reset();
			poi = seg;
		}
	}

	/**
	 * ネイティブで求めたパス情報を種類ごとに描画する
	 */
	public static void drawPathSegments( Canvas canvas, float xpoints[], float ypoints[], int[] endpoints, int[] modes, int num, Paint fillpaint, Paint strokepaint, int fillColor, boolean isClear) {

		// Draws num segments whose points lie back to back in xpoints/ypoints; endpoints[ter] is
		// segment ter's exclusive end index, modes[ter] its type, and poi carries the read
		// position from one segment to the next. Types 0–5 build polylines or cubic chains (0–3
		// closed; 1 and 3 use strokepaint, the rest fillpaint), 10, 11 and 33 are rectangles,
		// 20–22 wedges drawn at once with drawArc, and 30–32 circles; 22, 32 and 33 use
		// clearPaint. Each built path is drawn with the chosen paint, then reset so segments stay
		// separate.
		RectF arcOval = new RectF();
		int end = 0;
		int type = 0;
		float x, y, radius;
		int poi = 0;
		Path pathData = new Path();

		// 消去用のペイント
		Paint clearPaint = new Paint( Paint.ANTI_ALIAS_FLAG);
		// clearPaint colors the clear types. With isClear true its CLEAR transfer mode zeroes
		// covered pixels whatever fillColor is; with isClear false it simply paints fillColor over
		// them.
		clearPaint.setColor(fillColor);
		clearPaint.setStyle(Paint.Style.FILL);
		clearPaint.setAntiAlias(true);
		if(isClear) {
			clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		}
		// segmentPaint keeps the previous segment's paint until a case replaces it; the default
		// case leaves it unchanged and draws the empty, just-reset path.
		Paint segmentPaint = fillpaint;

		for( int ter =0; ter < num; ++ter) {
			end = endpoints[ ter];
			type = modes[ ter];
			switch( type) {
				// Polyline: moveTo the segment's first point, then lineTo each following one until
				// poi reaches end. Example: poi 0 and end 4 give moveTo p0 and lineTo p1, p2, p3,
				// leaving poi at 4 for the next segment.
				case 0:
					// 閉じた折れ線
					pathData.moveTo( xpoints[ poi], ypoints[ poi]);
					while( ++poi < end) {
						pathData.lineTo( xpoints[ poi], ypoints[ poi]);
					}
					//閉じる
					pathData.close();
					segmentPaint = fillpaint;
					break;
				case 1:
					// 閉じた折れ線(2つ目のペイント)
					pathData.moveTo( xpoints[ poi], ypoints[ poi]);
					while( ++poi < end) {
						pathData.lineTo( xpoints[ poi], ypoints[ poi]);
					}
					//閉じる
					pathData.close();
					segmentPaint = strokepaint;
					break;
				// Cubic chain: points are consumed in threes as first control, second control and
				// end point, and the first triple starts at the moveTo point itself, so p0 is both
				// start and first control. With poi 0 and end 6 the curves use p0–p2 and p3–p5.
				case 2:
					// 閉じた曲線
					pathData.moveTo( xpoints[ poi], ypoints[ poi]);
					for(; poi < end; poi += 3) {
						pathData.cubicTo( xpoints[ poi], ypoints[ poi], xpoints[ poi + 1], ypoints[ poi + 1], xpoints[ poi + 2], ypoints[ poi + 2]);
					}
					//閉じる
					pathData.close();
					segmentPaint = fillpaint;
					break;
				case 3:
					// 閉じた曲線(2つ目のペイント)
					pathData.moveTo( xpoints[ poi], ypoints[ poi]);
					for(; poi < end; poi += 3) {
						pathData.cubicTo( xpoints[ poi], ypoints[ poi], xpoints[ poi + 1], ypoints[ poi + 1], xpoints[ poi + 2], ypoints[ poi + 2]);
					}
					//閉じる
					pathData.close();
					segmentPaint = strokepaint;
					break;
				case 4:
					// 閉じていない折れ線
					pathData.moveTo( xpoints[ poi], ypoints[ poi]);
					while( ++poi < end) {
						pathData.lineTo( xpoints[ poi], ypoints[ poi]);
					}
					segmentPaint = fillpaint;
					break;
				case 5:
					// 閉じていない曲線
					pathData.moveTo( xpoints[ poi], ypoints[ poi]);
					for(; poi < end; poi += 3) {
						pathData.cubicTo( xpoints[ poi], ypoints[ poi], xpoints[ poi + 1], ypoints[ poi + 1], xpoints[ poi + 2], ypoints[ poi + 2]);
					}
					segmentPaint = fillpaint;
					break;
				// Rectangle from two opposite corners at poi and poi + 1; poi then jumps to end
				// however many points the segment had.
				case 10:
					// 四角形
					x = xpoints[ poi];
					y = ypoints[ poi];
					++poi;
					pathData.addRect(x, y, xpoints[ poi], ypoints[ poi], Path.Direction.CCW);
					segmentPaint = fillpaint;
					poi = end;
					break;
				case 11:
					// 四角形(2つ目のペイント)
					x = xpoints[ poi];
					y = ypoints[ poi];
					++poi;
					pathData.addRect(x, y, xpoints[ poi], ypoints[ poi], Path.Direction.CCW);
					segmentPaint = strokepaint;
					poi = end;
					break;
				// Wedge: points poi and poi + 1 are the oval's corners, and the third point holds
				// the start angle in x and the sweep in y, in degrees as drawArc takes them;
				// useCenter true joins the arc to the oval's centre. continue skips the shared
				// drawPath and reset, since drawArc has already drawn.
				case 20:
					// 扇形
					arcOval.left = xpoints[ poi];
					arcOval.top = ypoints[ poi];
					arcOval.right = xpoints[ poi + 1];
					arcOval.bottom = ypoints[ poi + 1];
					poi += 2;
					canvas.drawArc(arcOval, xpoints[ poi], ypoints[ poi], true, fillpaint);
					poi = end;
					continue;
				case 21:
					// 扇形(2つ目のペイント)
					arcOval.left = xpoints[ poi];
					arcOval.top = ypoints[ poi];
					arcOval.right = xpoints[ poi + 1];
					arcOval.bottom = ypoints[ poi + 1];
					poi += 2;
					canvas.drawArc(arcOval, xpoints[ poi], ypoints[ poi], true, strokepaint);
					poi = end;
					continue;
				case 22:
					// 扇形を消去
					arcOval.left = xpoints[ poi];
					arcOval.top = ypoints[ poi];
					arcOval.right = xpoints[ poi + 1];
					arcOval.bottom = ypoints[ poi + 1];
					poi += 2;
					canvas.drawArc(arcOval, xpoints[ poi], ypoints[ poi], true, clearPaint);
					poi = end;
					continue;
				// Circle: centre at point poi, radius in the x of the next point; type 31 draws it
				// with strokepaint and 32 with clearPaint.
				case 30:
					x = xpoints[ poi];
					y = ypoints[ poi];
					++poi;
					radius = xpoints[ poi];
					pathData.addCircle(x, y, radius, Path.Direction.CW);
					segmentPaint = fillpaint;
					poi = end;
					break;
				case 31:
					x = xpoints[ poi];
					y = ypoints[ poi];
					++poi;
					radius = xpoints[ poi];
					pathData.addCircle(x, y, radius, Path.Direction.CW);
					segmentPaint = strokepaint;
					poi = end;
					break;
				case 32:
					x = xpoints[ poi];
					y = ypoints[ poi];
					++poi;
					radius = xpoints[ poi];
					pathData.addCircle(x, y, radius, Path.Direction.CW);
					segmentPaint = clearPaint;
					poi = end;
					break;
				// Rectangle read the same way as type 10 but drawn with clearPaint.
				case 33:
					x = xpoints[ poi];
					y = ypoints[ poi];
					++poi;
					pathData.addRect(x, y, xpoints[ poi], ypoints[ poi], Path.Direction.CCW);
					segmentPaint = clearPaint;
					poi = end;
					break;
				default:
					break;
			}
			//パスを描画
			canvas.drawPath(pathData, segmentPaint);
			//パスをリセット
			pathData.reset();
		}
	}

	/**
	 * 曲線で囲まれた楕円形のパスを追加する
	 * @param cx 中心x座標
	 * @param cy 中心y座標
	 * @param rx ｘ軸の半径
	 * @param ry ｙ軸の半径
	 * @param num 頂点数
	 * @param ratio ベジエ曲線係数
	 */
	public static void addCurvedOval( Path path, float cx, float cy, float rx, float ry, int num, float ratio) {
		// Passes the oval's bounding box (cx ± rx, cy ± ry), num and ratio to NativePath.e and
		// reads counts[0] points back into one closed contour: point 0 is the start, and each
		// following triple is a cubic's two control points and end point. A count of 7 gives two
		// curves, from points 1–3 and 4–6.
		float xpoints[] = new float[50];
		float ypoints[] = new float[50];
		int counts[] = new int[1];
		NativePath.e( xpoints, ypoints, counts, cx - rx, cy - ry, cx + rx, cy + ry, num, ratio, 0f);
		int pathpointnum = counts[0];
		path.moveTo( xpoints[ 0], ypoints[ 0]);
		for( int i = 1; i < pathpointnum; i += 3) {
			path.cubicTo( xpoints[ i], ypoints[ i], xpoints[ i + 1], ypoints[ i + 1], xpoints[ i + 2], ypoints[ i + 2]);
		}
		path.close();
	}

	/**
	 * Adds a closed polyline through the points read after NativePath.b for the box cx ± rx, cy ±
	 * ry, with num, startDegree and strokeRatio passed through. num of 2 or less adds nothing, and
	 * the buffers hold num × 10 points.
	 */
	private static void addScaledPolygon( Path path, float cx, float cy, float rx, float ry, int num, float startDegree, float strokeRatio) {

		if( num <= 2) {
			return;
		}

		float[] xpoints = new float[ num * 10];
		float[] ypoints = new float[ xpoints.length];
		// 点座標を取得
		int[] pathpointnums = { 0};
		NativePath.b( xpoints, ypoints, pathpointnums, cx - rx, cy - ry, cx + rx, cy + ry, num, startDegree, strokeRatio);
		int pathpointnum = pathpointnums[0];
		path.moveTo( xpoints[ 0], ypoints[ 0]);
		for( int i = 1; i < pathpointnum; ++i) {
			path.lineTo( xpoints[ i], ypoints[ i]);
		}
		path.close();
	}

	/**
	 * Appends 181 points on a circle around (centerX, centerY), one per degree; the angle stays
	 * within −90..90, so cos is never negative and every point lies on the right half. Code 0 runs
	 * from 90 down to −90, bottom to top in default canvas orientation, and any other code runs
	 * top to bottom. Only the first point uses moveTo when bMoveTo is true, so false continues the
	 * current contour. Example: radius 10 at (0, 0) with code 0 starts at (0, 10) and ends at (0,
	 * −10).
	 */
	public static void addArcPoints( Path path, float centerX, float centerY, float radius, int code, boolean bMoveTo) {
		if( code == 0) {
			// 90度から-90度へ1度ずつ
			for( float angle = 90.0F; angle >= -90.0F ; angle -= 1.0F) {
				double r = radius;
				double rad = (float)( angle / 180.0F * Math.PI);
				float x = centerX + (float)( Math.cos( rad) * r);
				float y = centerY + (float)( r * Math.sin( rad));
				if( bMoveTo) {
					path.moveTo( x, y);
					bMoveTo = false;
				}
				else {
					path.lineTo(x, y);
				}
			}
			return;
		}
		// -90度から90度へ1度ずつ
		for( float angle = -90.0F; angle <= 90.0F ; angle += 1.0F) {
			double r = radius;
			double rad = (float)( angle / 180.0 * Math.PI);
			float x = centerX + (float)( Math.cos( rad) * r);
			float y = centerY + (float)( r * Math.sin( rad));
			if( bMoveTo) {
				path.moveTo( x, y);
				bMoveTo = false;
			}
			else {
				path.lineTo(x, y);
			}
		}
	}

	/**
	 * Adds one of five fixed shapes chosen by code; other codes add nothing. Code 27101 is a right
	 * triangle with its right angle at the bottom-left corner, using coordinates truncated to
	 * whole numbers.
	 */
	public static void addShapeByCode( Path path, int code, RectF rect, float subCode) {
		switch( code) {
		case 27101:
			// 直角三角形
			path.moveTo( (int)rect.left, (int)rect.top);
			path.lineTo( (int)rect.left, (int)rect.bottom);
			path.lineTo( (int)rect.right, (int)rect.bottom);
			path.close();
			break;

		case 27000:
			{
				RectF rectF = new RectF( rect);
				// A positive subCode narrows the width to subCode × width about the centre; zero
				// or negative narrows the height to −subCode × height instead. Example: left 0,
				// right 100 and subCode 0.5 give left 25, right 75; subCode 0 gives a zero-height
				// rectangle at mid-height.
				if( subCode > 0.0f) {
					float w = rectF.width();
					rectF.left += (1.0F - subCode) * w * 0.5F;
					rectF.right = w * subCode + rectF.left;
				}
				else {
					float h = rectF.height();
					rectF.top += (1.0F + subCode) * h * 0.5F;
					rectF.bottom = h * -subCode + rectF.top;
				}
				path.addRect(  rectF, Path.Direction.CW);
			}
			break;

		case 27001:
			// 角丸四角形
			IconDrawer.addCurveRect( path, rect, subCode);
			break;

		case 27002:
			// 上下を縮めた楕円
			{
				RectF rectF = new RectF( rect);
				float h = rectF.height();
				float top = rectF.top;
				// Trims 0.1875 × height from both top and bottom, keeping 62.5% of the height; a
				// height of 80 loses 15 at each end.
				float rad = h * 0.375f * 0.5f;
				rectF.top = top + rad;
				rectF.bottom -= rad;
				path.addOval( rectF, Path.Direction.CW);
			}
			break;

		case 27003:
			{
				// Same vertical trim as 27002 on a copy of rect, then addCurveRect with subCode as
				// its percent.
				RectF rectF = new RectF( rect);
				float h = rectF.height();
				float top = rectF.top;
				float rad = h * 0.375f * 0.5f;
				rectF.top = top + rad;
				rectF.bottom -= rad;
				IconDrawer.addCurveRect( path, rectF, subCode);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Reads the points after NativePath.f as a start point followed by groups of four: a lineTo
	 * target, then a cubic's two controls and end, so each group is a straight edge followed by a
	 * curve. A count of 17 gives four groups, and the contour is closed afterwards.
	 */
	public static void addCurveRect(Path path, RectF rect, float percent) {
		float[] xpoints = new float[ 50];
		float[] ypoints = new float[ xpoints.length];
		int[] pointCounts = { 0};
		float control = 0f;

		NativePath.f( xpoints, ypoints, pointCounts, rect.left, rect.top, rect.right, rect.bottom, 0, percent, control);

		path.moveTo( xpoints[ 0], ypoints[ 0]);
		int pathpointnum = pointCounts[0];
		for( int i = 1; i < pathpointnum; i += 4) {
			path.lineTo( xpoints[ i], ypoints[ i]);
			path.cubicTo( xpoints[ i + 1], ypoints[ i + 1], xpoints[ i + 2], ypoints[ i + 2], xpoints[ i + 3], ypoints[ i + 3]);
		}
		path.close();
	}

	/**
	 * Builds one closed polyline from up to 720 points; a larger reported count is clamped to the
	 * buffer size, and a count of 0 or less leaves path untouched.
	 */
	public static void addPolygonOutline(Path path, RectF rect, float ratio, float degree) {

		int[] count = { 0};

		int max = 720;

		float[] xpoints = new float[ max];
		float[] ypoints = new float[ max];

		NativePath.g( xpoints, ypoints, count, rect.left, rect.top, rect.right, rect.bottom, ratio, degree);
		if( 0 < count[0]) {
			int num = count[0] > max ? max: count[0] ;
			path.moveTo( xpoints[ 0], ypoints[ 0]);

			for( int i = 1; i < num; ++i) {
				path.lineTo( xpoints[ i], ypoints[ i]);
			}
			path.close();
		}
	}

	/**
	 * Read like addCurvedOval: a start point, then cubic triples, closed at the end, with rect as
	 * the box and 0 as the trailing argument.
	 */
	public static void addCurvedPolygon(Path path, RectF rect, int num, float strokeDistanceRate) {
		float xpoints[] = new float[ 50];
		float ypoints[] = new float[ 50];
		int[] results = { 0};
		NativePath.c( xpoints, ypoints, results, rect.left, rect.top, rect.right, rect.bottom, num, strokeDistanceRate, 0f);
		int pathpointnum = results[0];
		path.moveTo( xpoints[ 0], ypoints[ 0]);
		for( int i = 1; i < pathpointnum; i += 3) {
			path.cubicTo( xpoints[ i], ypoints[ i], xpoints[ i + 1], ypoints[ i + 1], xpoints[ i + 2], ypoints[ i + 2]);
		}
		path.close();
	}

	/**
	 * Adds a closed polyline through the points read after NativePath.a, with num, ratio and
	 * degree passed through. num of 2 or less returns before touching path, and the buffers allow
	 * num × 10 points.
	 */
	public static void addSmoothPolygon(Path path, RectF rect, int num, float ratio, float degree) {

		if( num <= 2) {
			return;
		}

		float[] xpoints = new float[ num * 10];
		float[] ypoints = new float[ xpoints.length];

		// 点座標を取得
		int[] numsArray = { 0};
		NativePath.a( xpoints, ypoints, numsArray, rect.left, rect.top, rect.right, rect.bottom, num, ratio, degree);
		int pathpointnum = numsArray[0];

		path.moveTo( xpoints[ 0], ypoints[ 0]);
		for( int i = 1; i < pathpointnum; ++i) {
			path.lineTo( xpoints[ i], ypoints[ i]);
		}
		//閉じる
		path.close();
	}

	/**
	 * 横につぶした四角形を3つ回転させながら描画する
	 */
	public static void drawPetals( Canvas drawCanvas, RectF rect, int fillCol) {
		// Fills three petals, each a four-vertex addSmoothPolygon shape in a rect-sized box,
		// squeezed to half width by scaling the canvas about the box centre. Each box centre sits
		// 0.4 × width from a point 10% of the height above rect's centre; per petal the angle
		// steps by −120° and the size by 0.85, giving scales 1, 0.85 and 0.7225.
		Paint paint = new Paint( Paint.ANTI_ALIAS_FLAG);
		paint.setColor( fillCol);
		paint.setStyle( Paint.Style.FILL);
		paint.setAntiAlias( true);
		PointF offset = new PointF( rect.centerX(), rect.centerY() - rect.height() * 0.1F);
		float distance = rect.width() * 0.4F;
		// 描く長方形
		RectF roundRect = new RectF();
		Path path = new Path();
		float radians = 1.8325957F;
		float subRatio = 1.0F;
		// The outer loop runs exactly once.
		for( int roop = 0; roop <= 0; ++roop) {
			for( int sIndex = 0; sIndex < 3; ++sIndex) {
				double angle = radians;
				float cosVal = (float)Math.cos( angle);
				float sinVal = (float)Math.sin( angle);
				PointF roundCenter = new PointF( offset.x, offset.y);
				roundCenter.x += cosVal * distance;
				roundCenter.y += sinVal * distance;
				// right and bottom first hold the box's width and height and become edges once
				// left and top are known; the same idiom recurs in later methods.
				roundRect.right = rect.width() * 1.0F * subRatio;
				roundRect.bottom = rect.height() * 1.0F * subRatio;
				roundRect.left = roundCenter.x - roundRect.right * 0.5F;
				roundRect.top = roundCenter.y - roundRect.bottom * 0.5F;
				roundRect.right += roundRect.left;
				roundRect.bottom += roundRect.top;
				addSmoothPolygon( path, roundRect, 4, 0.8F, 0.0F);
				// 横幅を半分にして描画
				drawCanvas.scale( 0.5F, 1.0F, roundRect.centerX(), roundRect.centerY());
				drawCanvas.drawPath( path, paint);
				path.reset();
				// Scaling by 2 about the same pivot undoes the 0.5 scale, returning the canvas
				// matrix to its state before this petal.
				drawCanvas.scale( 2.0F, 1.0F, roundRect.centerX(), roundRect.centerY());
				radians += -2.0943952F; // -120度 ずつ変える
				subRatio = (float)( subRatio * 0.85); // 縮尺を変える
			}
		}
	}

	/**
	 * 必要なら背景の円を描き、その上に形状を描画する
	 */
	public static void drawBadgeShape( Canvas drawCanvas, RectF rect, int col, int fillCol, boolean withCircle) {
		// Optionally fills a circle of diameter rect.width() in fillCol, then draws mode 14's
		// segments in col inside a centred box: 62.5% of rect with the circle, full size without.
		// Example: rect 0..200 with the circle gives a box from 37.5 to 162.5. Segment outlines
		// are stroked at 5% of that box's width.
		Paint paint = new Paint( Paint.ANTI_ALIAS_FLAG);
		float lineWidth = rect.width() * 0.05F;
		paint.setColor( col);
		paint.setStyle( Paint.Style.STROKE);
		paint.setStrokeWidth( lineWidth);
		paint.setAntiAlias( true);
		Paint fillpaint = new Paint( Paint.ANTI_ALIAS_FLAG);
		fillpaint.setColor( fillCol);
		fillpaint.setStyle( Paint.Style.FILL);
		fillpaint.setAntiAlias( true);
		float ratio;
		if( withCircle) {
			ratio = 0.625F;
			drawCanvas.drawCircle( rect.centerX(), rect.centerY(), rect.width() * 0.5F, fillpaint);
		}
		else {
			ratio = 1.0F;
		}
		RectF rectF = new RectF( rect);
		rectF.right = rectF.width() * ratio;
		rectF.bottom = rectF.height() * ratio;
		// rectF.left still equals rect.left here, so this centres the scaled box within rect.
		rectF.left = (float)( rectF.left + ( rect.width() - rectF.right) * 0.5);
		rectF.top = (float)( rectF.top + ( rect.height() - rectF.bottom) * 0.5);
		rectF.right += rectF.left;
		rectF.bottom += rectF.top;
		Paint shapeStroke = new Paint( Paint.ANTI_ALIAS_FLAG);
		float shapeLineWidth = rectF.width() * 0.05F;
		shapeStroke.setColor( col);
		shapeStroke.setStyle( Paint.Style.STROKE);
		shapeStroke.setStrokeWidth( shapeLineWidth);
		shapeStroke.setAntiAlias( true);
		Paint shapeFill = new Paint( Paint.ANTI_ALIAS_FLAG);
		shapeFill.setColor( col);
		shapeFill.setStyle( Paint.Style.FILL);
		shapeFill.setAntiAlias( true);
		float xpoints[] = new float[ 50];
		float ypoints[] = new float[ 50];
		int endpoints[] = new int[ 50];
		int modes[] = new int[ 50];
		int[] results = { 0};
		NativePath.j( xpoints, ypoints, endpoints, modes, results, 14, rectF.left, rectF.top, rectF.right, rectF.bottom, 0f);
		// shapeStroke goes into the fill slot and shapeFill into the stroke slot, so the
		// first-paint segment types are outlined and the second-paint types are filled. With
		// isClear false and TRANSPARENT, the clear types draw fully transparent, so they leave the
		// canvas unchanged.
		IconDrawer.drawPathSegments( drawCanvas, xpoints, ypoints, endpoints, modes, results[0], shapeStroke, shapeFill, Color.TRANSPARENT, false);
	}

	/**
	 * 頂点の中間を曲線でつないだ多角形のパスを追加する
	 */
	private static void addRoundedPolygon( Path path, float cx, float cy, float rx, float ry, int num, float ratio) {
		// Joins the points read after NativePath.a with cubics: odd-indexed points lie on the
		// curve, and each even-indexed point is the second control of the curve ending at the next
		// odd point, while the first control is the curve's own start. With 10 points the curves
		// end at p3, p5, p7 and p9, and the closing cubic p9 → p1 uses p0 as its second control.
		// num of 2 or less adds nothing.
		if( num <= 2) {
			return;
		}
		float[] xpoints = new float[ num * 10];
		float[] ypoints = new float[ num * 10];
		int[] counts = new int[ 1];
		NativePath.a( xpoints, ypoints, counts, cx - rx, cy - ry, cx + rx, cy + ry, num, ratio, 0.0F);
		int pathpointnum = counts[0];
		path.moveTo( xpoints[ 1], ypoints[ 1]);
		int i = 2;
		for(; i < pathpointnum; i += 2) {
			path.cubicTo( xpoints[ i - 1], ypoints[ i - 1], xpoints[ i], ypoints[ i], xpoints[ i + 1], ypoints[ i + 1]);
		}
		// 始点に戻る曲線
		path.cubicTo( xpoints[ i - 1], ypoints[ i - 1], xpoints[ 0], ypoints[ 0], xpoints[ 1], ypoints[ 1]);
		path.close();
	}

	/**
	 * 複数の部品を組み合わせた形状のパスを追加する
	 */
	private static void addCompositeShape( Path path, RectF rect, int code, float control) {
		// Handles only codes 28002 and 28004; any other code adds nothing. counts[0] is read as
		// the number of main points and counts[1] as the number of sub points, and subPath is
		// reset after each piece so pieces stay separate.
		float[] xpoints = new float[ 50];
		float[] ypoints = new float[ 50];
		float[] subXpoints = new float[ 50];
		float[] subYpoints = new float[ 50];
		float[] degrees = new float[ 50];
		int[] counts = new int[ 50];
		NativePath.h( xpoints, ypoints, subXpoints, subYpoints, degrees, counts, rect.left, rect.top, rect.right, rect.bottom, code, control);
		Path subPath = new Path();
		int poi = 0;
		// 28002: main point 0 is the pivot, and the points from 1 form a closed cubic chain built
		// like addRoundedPolygon's, turned −90° about the pivot before being added. Each following
		// pair of sub points gives an oval's corners, rotated by the next degrees entry about that
		// oval's own centre.
		if( code == 28002) {
			// 回転の中心
			float pivotX = xpoints[ 0];
			float pivotY = ypoints[ 0];
			subPath.moveTo( xpoints[ 1], ypoints[ 1]);
			int i = 2;
			// Stops when fewer than three points remain; the final cubic then returns to point 1
			// to close the chain.
			while( i + 2 < counts[ 0]) {
				subPath.cubicTo( xpoints[ i - 1], ypoints[ i - 1], xpoints[ i], ypoints[ i], xpoints[ i + 1], ypoints[ i + 1]);
				i += 2;
			}
			subPath.cubicTo( xpoints[ i - 1], ypoints[ i - 1], xpoints[ i], ypoints[ i], xpoints[ 1], ypoints[ 1]);
			Matrix matrix = new Matrix();
			matrix.setRotate( -90.0F, pivotX, pivotY);
			subPath.transform( matrix);
			path.addPath( subPath);
			subPath.reset();
			// 回転した楕円を追加
			RectF oval = new RectF();
			int degreeIndex = 0;
			while( poi < counts[ 1]) {
				oval.left = subXpoints[ poi];
				oval.top = subYpoints[ poi];
				oval.right = subXpoints[ poi + 1];
				oval.bottom = subYpoints[ poi + 1];
				subPath.addOval( oval, Path.Direction.CW);
				Matrix rotation = new Matrix();
				rotation.setRotate( degrees[ degreeIndex], oval.centerX(), oval.centerY());
				subPath.transform( rotation);
				path.addPath( subPath);
				subPath.reset();
				poi += 2;
				degreeIndex++;
			}
		}
		else if( code == 28004) {
			// 楕円と円を追加
			RectF oval = new RectF();
			// 28004: main points are read in pairs as oval corners, and sub points in pairs as a
			// circle's centre followed by a slot whose x is the radius.
			for( int i = 0; i < counts[ 0]; i += 2) {
				oval.set( xpoints[ i], ypoints[ i], xpoints[ i + 1], ypoints[ i + 1]);
				subPath.addOval( oval, Path.Direction.CW);
				path.addPath( subPath);
				subPath.reset();
			}
			for(; poi < counts[ 1]; poi += 2) {
				subPath.addCircle( subXpoints[ poi], subYpoints[ poi], subXpoints[ poi + 1], Path.Direction.CW);
				path.addPath( subPath);
				subPath.reset();
			}
		}
	}

	/**
	 * 回転させた星形を3つ重ねたアイコンを描画する
	 * @param drawCanvas
	 * @param rect 描画する長方形
	 * @param fillCol 塗りつぶしの色
	 */
	public static void drawFanIcon( Canvas drawCanvas, RectF rect, int fillCol) {
		//描画の準備
		Paint paint = new Paint( Paint.ANTI_ALIAS_FLAG);
		// Fills three five-vertex addSmoothPolygon shapes of decreasing size, each rotated about
		// its own centre, gathered in savePathData and drawn in one call. Centres are placed by
		// span = 1.4 × width; the first box reaches 0.390625 × width either side of a centre 0.28
		// × width from rect.left, so it crosses rect's left edge.
		paint.setColor( fillCol);
		paint.setStyle( Paint.Style.FILL);
		paint.setAntiAlias( true);

		RectF rectF = new RectF();
		Path savePathData = new Path();
		Path pathData = new Path();
		Matrix m = new Matrix();
		float wSize = rect.width() * 0.625f;
		float span = rect.width() * 1.4f;
		float size = span * 0.5F;
		// 1つ目
		PointF center = new PointF( rect.left + 0.2f * span, rect.top + size);
		float halfWSize = wSize * 0.625f;
		rectF.set( center.x - halfWSize, center.y - halfWSize, center.x + halfWSize, center.y + halfWSize);
		addSmoothPolygon( pathData, rectF, 5, 0.5F, 0.0F);
		// To rotate only the new shape, the gathered path is turned −75°, the new shape added
		// unrotated, and everything turned back +75°. Earlier shapes return to place, and the new
		// one ends up rotated +75° about its centre; the second and third shapes repeat this with
		// 30° and 15°.
		m.setRotate( -75.0F, center.x, center.y);
		savePathData.transform( m);
		savePathData.addPath( pathData);
		pathData.reset();
		m.setRotate( 75.0F, center.x, center.y);
		savePathData.transform( m);
		// 2つ目
		center = new PointF( rect.left + span * 0.625f, rect.top + size);
		float shifter = wSize * 0.375f;
		rectF.set( center.x - shifter, center.y - shifter, center.x + shifter, center.y + shifter);
		addSmoothPolygon( pathData, rectF, 5, 0.5F, 0.0F);
		m.setRotate( -30.0F, center.x, center.y);
		savePathData.transform( m);
		savePathData.addPath( pathData);
		pathData.reset();
		m.setRotate( 30.0F, center.x, center.y);
		savePathData.transform( m);
		// 3つ目
		center = new PointF( rect.left + 0.45f * span, rect.top + span * 0.15f);
		float shifter3 = shifter * 0.625f;
		rectF.set( center.x - shifter3, center.y - shifter3, center.x + shifter3, center.y + shifter3);
		addSmoothPolygon( pathData, rectF, 5, 0.5F, 0.0F);
		m.setRotate( -15.0F, center.x, center.y);
		savePathData.transform( m);
		savePathData.addPath( pathData);
		pathData.reset();
		m.setRotate( 15.0F, center.x, center.y);
		savePathData.transform( m);

		// 表示
		drawCanvas.drawPath(savePathData, paint);
	}

	/**
	 * 形状30のアイコンを描画する
	 * @param drawCanvas
	 * @param rect 描画する長方形
	 * @param col 塗りつぶしの色
	 * @param fillCol 消去用ペイントの色
	 */
	public static void drawPatternShape( Canvas drawCanvas, RectF rect, int col, int fillCol, boolean isAll) {
		//描画の準備
		Paint paint = new Paint( Paint.ANTI_ALIAS_FLAG);
		// Draws mode 30's segments with one col fill paint in both slots; fillCol and isAll go to
		// drawPathSegments' clear paint. With isAll true the clear types erase pixels of
		// drawCanvas itself, not of an off-screen copy.
		paint.setColor( col);
		paint.setStyle( Paint.Style.FILL);
		paint.setAntiAlias( true);

		float xpoints[] = new float[ 50];
		float ypoints[] = new float[ 50];
		int endpoints[] = new int[ 50];
		int modes[] = new int[ 50];
		int[] segmentCounts = { 0};
		NativePath.j( xpoints, ypoints, endpoints, modes, segmentCounts, 30, rect.left, rect.top, rect.right, rect.bottom, 0f);

		int pathpointnum = segmentCounts[0];
		IconDrawer.drawPathSegments( drawCanvas, xpoints, ypoints, endpoints, modes, pathpointnum, paint, paint, fillCol, isAll);
	}

	/**
	 * 比率分だけ拡大した範囲で、頂点を曲線でつないだ多角形のパスを追加する
	 */
	private static void addWavyPolygon( Path path, float cx, float cy, float rx, float ry, int num, float ratio) {
		// Grows the box by (1 + ratio) before reading points: ratio 0.25 turns rx 40 into 50. From
		// p0, each cubic takes p[i−1] as first control and p[i] as second and ends at p[i+1], so
		// even points lie on the curve. With 10 points the curves end at p2, p4, p6 and p8, and
		// the closing cubic runs p8 → p0 with p9 as its second control. num of 2 or less adds
		// nothing.
		if( num <= 2) {
			return;
		}
		float scale = ratio + 1.0F;
		float scaledRx = rx * scale;
		float scaledRy = scale * ry;
		float[] xpoints = new float[ num * 10];
		float[] ypoints = new float[ num * 10];
		int[] counts = new int[ 1];
		NativePath.a( xpoints, ypoints, counts, cx - scaledRx, cy - scaledRy, cx + scaledRx, cy + scaledRy, num, ratio, 0.0F);
		int pathpointnum = counts[0];
		path.moveTo( xpoints[ 0], ypoints[ 0]);
		int i = 1;
		while( i + 2 < pathpointnum) {
			path.cubicTo( xpoints[ i - 1], ypoints[ i - 1], xpoints[ i], ypoints[ i], xpoints[ i + 1], ypoints[ i + 1]);
			i += 2;
		}
		// 始点に戻る曲線
		path.cubicTo( xpoints[ i - 1], ypoints[ i - 1], xpoints[ i], ypoints[ i], xpoints[ 0], ypoints[ 0]);
		path.close();
	}

	/**
	 * Adds an open polyline, with no close call, through the points read after NativePath.l, which
	 * receives the 1440-slot buffer length as its capacity. The loop also stops at the buffer end,
	 * and a null path or a count of 0 adds nothing.
	 */
	private static void addClippedPath( Path path, RectF rect) {
		if( path != null) {
			float[] xpoints = new float[ 1440];
			float[] ypoints = new float[ xpoints.length];
			float control  = 0.0f;
			int[] pointCounts = { 0};
			NativePath.l( xpoints, ypoints, pointCounts, xpoints.length, rect.left, rect.top, rect.right, rect.bottom, 0.0f, control);

			int pathpointnum = pointCounts[0];
			if( 0 < pathpointnum) {
				path.moveTo( xpoints[ 0], ypoints[ 0]);
				for( int i = 1; i < pathpointnum && i < xpoints.length; ++i) {
					path.lineTo( xpoints[ i], ypoints[ i]);
				}
			}
		}
	}

	/**
	 * 傾いた額縁と山の絵のアイコンを描画する
	 * @param drawCanvas
	 * @param bitmapWidth 描画領域の幅
	 * @param bitmapHeight 描画領域の高さ
	 * @param rect 描画する長方形
	 * @param col ストロークの色
	 * @param fillCol 塗りつぶしの色
	 */
	public final void drawPictureIcon( Canvas drawCanvas, int bitmapWidth, int bitmapHeight, RectF rect, int col, int fillCol) {
		// Only for a positive bitmap size, draws a back frame outlined on a −30° tilt, then a
		// front frame that first erases what lies beneath it, and inside it a filled mountain
		// polygon plus a filled circle. Style 2 swaps the stroke and fill colors. offsetX and
		// offsetY centre rect's size in the bitmap area and push it down by 10% of its height.
		if( bitmapWidth > 0 && bitmapHeight > 0) {
			Paint paint = new Paint( Paint.ANTI_ALIAS_FLAG);
			paint.setColor( col);
			paint.setStyle( Paint.Style.STROKE);
			paint.setStrokeWidth( settings.strokeRatio);
			paint.setAntiAlias( true);

			Paint fillpaint = new Paint( Paint.ANTI_ALIAS_FLAG);
			fillpaint.setColor( fillCol);
			fillpaint.setStyle( Paint.Style.FILL);
			fillpaint.setAntiAlias( true);

			Paint clearPaint = new Paint( Paint.ANTI_ALIAS_FLAG);
			clearPaint.setColor( Color.WHITE);
			clearPaint.setStyle( Paint.Style.FILL);
			clearPaint.setAntiAlias( true);
			clearPaint.setXfermode( new PorterDuffXfermode( PorterDuff.Mode.CLEAR));

			if( settings.style == 2) {
				paint.setColor( fillCol);
				fillpaint.setColor( col);
			}

			float width = rect.width();
			float height = rect.height();
			float marginX = width * 0.1F;
			float marginY = height * 0.1F;
			float areaW = bitmapWidth;
			float offsetX = ( areaW - width) * 0.5F + 0.0F;
			float areaH = bitmapHeight;
			float offsetY = ( areaH - height) * 0.5F + marginY;
			float centerX = areaW * 0.5F;
			float centerY = areaH * 0.5F;

			// 額縁の大きさ
			RectF frame = new RectF();
			// The frame is 70% of the width by 56% of the height, placed at 62.5% of the leftover
			// space from the left and top, then offset. Example: a 100×100 rect in a 100×100
			// bitmap gives a frame from (18.75, 37.5) to (88.75, 93.5) and a stroke width of 3.5.
			float frameW = width * 0.7F;
			float frameH = 0.7F * height * 4.0F / 5.0F;
			frame.right = frameW;
			frame.bottom = frameH;
			float spaceX = width - frameW;
			frame.left = spaceX * 0.5F;
			float spaceY = height - frameH;
			frame.top = spaceY * 0.5F;
			frame.left += spaceX * 0.125F;
			frame.top += spaceY * 0.125F;
			frame.left += offsetX;
			frame.top += offsetY;
			frame.right += frame.left;
			frame.bottom += frame.top;
			paint.setStrokeWidth( frame.width() * 0.05F);

			// 後ろの傾いた額縁
			drawCanvas.rotate( -30.0F, centerX, centerY);
			float shiftX = frame.width() * 0.2F;
			float marginShiftX = marginX * 0.3F;
			float shiftY = frame.height() * 0.6F;
			float marginShiftY = marginY * 1.0F;
			drawCanvas.translate( -( shiftX - marginShiftX), -( shiftY - marginShiftY));
			drawCanvas.drawRect( frame, paint);
			drawCanvas.translate( frame.width() * 0.2F - marginShiftX, frame.height() * 0.6F - marginShiftY);
			drawCanvas.rotate( 30.0F, centerX, centerY);

			// 手前の額縁
			drawCanvas.drawRect( frame, clearPaint);
			// The preceding CLEAR draw has zeroed the pixels inside the front frame, including the
			// back frame's overlap and anything drawn there earlier, so this outline sits on a
			// transparent area.
			drawCanvas.drawRect( frame, paint);

			// 山の形
			float innerLeft = frame.left + frame.width() * 0.1F;
			float innerWidth = frame.width() * 0.8F;
			float innerTop = frame.top + frame.height() * 0.1F;
			float innerHeight = frame.height() * 0.8F;
			Path mountain = new Path();
			float baseY = innerTop + innerHeight;
			mountain.moveTo( innerLeft, baseY);
			mountain.lineTo( innerLeft + innerWidth, baseY);
			float peakY = baseY - 0.6F * innerHeight;
			// Mountain vertices are the base corners, a peak at 65% across and 60% up, a dip at
			// 40% across and 20% up, and a point at 25% across and 40% up; the circle below is
			// centred at that last x and at the peak's height.
			mountain.lineTo( 0.65F * innerWidth + innerLeft, peakY);
			mountain.lineTo( innerWidth * 0.4F + innerLeft, baseY - 0.2F * innerHeight);
			float sunX = innerLeft + innerWidth * 0.25F;
			mountain.lineTo( sunX, baseY - innerHeight * 0.4F);
			mountain.close();
			drawCanvas.drawPath( mountain, fillpaint);

			// 丸
			float sunSize = frame.width() * 0.15F;
			RectF sun = new RectF();
			float halfSun = sunSize * 0.5F;
			sun.left = sunX - halfSun;
			sun.top = peakY - halfSun;
			// right and bottom briefly hold the circle's diameter, 15% of the frame width, before
			// becoming edges.
			sun.right = sunSize;
			sun.bottom = sunSize;
			sun.right += sun.left;
			sun.bottom += sun.top;
			drawCanvas.drawCircle( sun.centerX(), sun.centerY(), sun.width() * 0.5F, fillpaint);
		}
	}

	/**
	 * 設定に応じた形状をスタイルに従って描画する
	 * @param drawCanvas
	 * @param rect 描画する長方形
	 * @param col ストロークの色
	 * @param fillCol 塗りつぶしの色
	 */
	public final void drawShapeIcon( Canvas drawCanvas, RectF rect, int col, int fillCol) {
		// Draws addShapePath's shape according to settings.style. Style 0 fills it in fillCol;
		// style 1 fills it in col, insets rect by 0.75 × strokeRatio per side, erases the smaller
		// shape and refills it in fillCol, leaving a col border; style 2 does the same without the
		// refill, leaving only the border. Other styles draw nothing. Styles 1 and 2 change the
		// caller's rect: strokeRatio 4 turns 0..100 into 3..97.
		Paint paint = new Paint( Paint.ANTI_ALIAS_FLAG);
		paint.setColor( fillCol);
		paint.setStyle( Paint.Style.FILL);
		paint.setAntiAlias( true);
		Path path = new Path();
		addShapePath( path, rect);
		float inset = settings.strokeRatio * 0.75F;
		switch( settings.style) {
		case 0:
			drawCanvas.drawPath( path, paint);
			break;
		case 1:
			{
				Paint clearPaint = new Paint( Paint.ANTI_ALIAS_FLAG);
				clearPaint.setColor( Color.WHITE);
				clearPaint.setStyle( Paint.Style.FILL);
				clearPaint.setAntiAlias( true);
				clearPaint.setXfermode( new PorterDuffXfermode( PorterDuff.Mode.CLEAR));
				paint.setColor( col);
				drawCanvas.drawPath( path, paint);
				// 内側を消して塗り直す
				rect.left += inset;
				rect.top += inset;
				rect.right -= inset;
				rect.bottom -= inset;
				path.reset();
				addShapePath( path, rect);
				// The CLEAR draw empties drawCanvas pixels under the inner shape, including
				// anything drawn there before this call.
				drawCanvas.drawPath( path, clearPaint);
				paint.setColor( fillCol);
				drawCanvas.drawPath( path, paint);
			}
			break;
		case 2:
			paint.setColor( col);
			drawCanvas.drawPath( path, paint);
			// 内側を消して枠だけ残す
			rect.left += inset;
			rect.top += inset;
			rect.right -= inset;
			rect.bottom -= inset;
			paint.setXfermode( new PorterDuffXfermode( PorterDuff.Mode.CLEAR));
			paint.setStyle( Paint.Style.FILL);
			path.reset();
			addShapePath( path, rect);
			drawCanvas.drawPath( path, paint);
			break;
		default:
			break;
		}
	}

	/**
	 * 指定した形状のアイコンを描画する
	 * @param drawCanvas
	 * @param rect 描画する長方形
	 * @param mode NativePathのタイプを変える
	 * @param col ストロークと塗りつぶしの色
	 * @param fillCol 消去用ペイントの色
	 */
	public final void drawRotatedPolygon( Canvas drawCanvas, RectF rect, int mode, int col, int fillCol) {
		//描画の準備
		Paint paint = new Paint( Paint.ANTI_ALIAS_FLAG);
		// Draws the given mode's segments with a col stroke of width strokeRatio in the
		// first-paint slot and a col fill in the second. fillCol only colors the clear types,
		// which, with isClear false, paint it normally instead of erasing.
		paint.setColor( col);
		paint.setStyle( Paint.Style.STROKE);
		paint.setStrokeWidth( settings.strokeRatio);
		paint.setAntiAlias( true);

		Paint fillpaint = new Paint( Paint.ANTI_ALIAS_FLAG);
		fillpaint.setColor( col);
		fillpaint.setStyle( Paint.Style.FILL);
		fillpaint.setAntiAlias( true);

		float xpoints[] = new float[ 50];
		float ypoints[] = new float[ 50];
		int endpoints[] = new int[ 50];
		int modes[] = new int[ 50];
		int[] countsArray = { 0};
		NativePath.j( xpoints, ypoints, endpoints, modes, countsArray, mode, rect.left, rect.top, rect.right, rect.bottom, 0f);

		int pathpointnum = countsArray[0];
		IconDrawer.drawPathSegments( drawCanvas, xpoints, ypoints, endpoints, modes, pathpointnum, paint, fillpaint, fillCol, false);
	}

	/**
	 * 状態に応じて形状を切り替えたアイコンを描画する
	 * @param drawCanvas
	 * @param rect 描画する長方形
	 * @param col ストロークの色
	 * @param fillCol 塗りつぶしの色
	 * @param isOn falseの場合は形状35を描く
	 */
	public final void drawToggleShape( Canvas drawCanvas, RectF rect, int col, int fillCol, boolean isOn) {
		// isOn false selects mode 35 and true selects mode 0. The stroke paint uses col and the
		// fill paint fillCol, and the clear types get Color.TRANSPARENT with isClear false.
		int mode = !isOn ? 35 : 0;
		Paint paint = new Paint( Paint.ANTI_ALIAS_FLAG);
		paint.setColor( col);
		paint.setStyle( Paint.Style.STROKE);
		paint.setStrokeWidth( settings.strokeRatio);
		paint.setAntiAlias( true);

		Paint fillpaint = new Paint( Paint.ANTI_ALIAS_FLAG);
		fillpaint.setColor( fillCol);
		fillpaint.setStyle( Paint.Style.FILL);
		fillpaint.setAntiAlias( true);

		float xpoints[] = new float[ 50];
		float ypoints[] = new float[ 50];
		int endpoints[] = new int[ 50];
		int modes[] = new int[ 50];
		int[] results = { 0};
		NativePath.j( xpoints, ypoints, endpoints, modes, results, mode, rect.left, rect.top, rect.right, rect.bottom, 0f);
		IconDrawer.drawPathSegments( drawCanvas, xpoints, ypoints, endpoints, modes, results[0], paint, fillpaint, Color.TRANSPARENT, false);
	}

	/**
	 * 四角い枠と、必要なら中に形状15を描画する
	 * @param drawCanvas
	 * @param rect 描画する長方形
	 * @param withMark 中の形状を描くかどうか
	 * @param col ストロークの色
	 */
	public final void drawBoxIcon( Canvas drawCanvas, RectF rect, boolean withMark, int col) {
		// Strokes rect's outline, then, when withMark is true, draws mode 15's segments with the
		// same stroke paint in both slots inside a half-size box.
		Paint paint = new Paint( Paint.ANTI_ALIAS_FLAG);
		paint.setColor( col);
		paint.setStyle( Paint.Style.STROKE);
		paint.setStrokeWidth( settings.strokeRatio);
		paint.setAntiAlias( true);
		drawCanvas.drawRect( rect, paint);
		if( withMark) {
			RectF markRect = new RectF();
			markRect.right = rect.width() * 0.5F;
			markRect.bottom = rect.height() * 0.5F;
			// markRect.left is still 0 here, so width() equals the half width, and the box shifts
			// left by 5% of rect's width. Example: rect 0..100 gives a mark box from (20, 25) to
			// (70, 75).
			markRect.left = ( rect.width() - markRect.right) * 0.5F + rect.left - markRect.width() * 0.1F;
			markRect.top = ( rect.height() - markRect.bottom) * 0.5F + rect.top;
			markRect.right += markRect.left;
			markRect.bottom += markRect.top;
			float xpoints[] = new float[ 50];
			float ypoints[] = new float[ 50];
			int endpoints[] = new int[ 50];
			int modes[] = new int[ 50];
			int[] results = { 0};
			NativePath.j( xpoints, ypoints, endpoints, modes, results, 15, markRect.left, markRect.top, markRect.right, markRect.bottom, 0f);
			IconDrawer.drawPathSegments( drawCanvas, xpoints, ypoints, endpoints, modes, results[0], paint, paint, Color.TRANSPARENT, false);
		}
	}

	/**
	 * 設定のコードに応じた形状をパスに追加する
	 */
	public final void addShapePath( Path path, RectF rect) {
		// Does nothing without settings or when settings.mode is neither 0 nor 2. Otherwise
		// settings.code is tested against ascending upper bounds, and the first range it falls
		// under picks a builder, with offsetX and offsetY passed as that builder's ratio and angle
		// or reinterpreted as noted per range. Ranges 300–399, 3000–4999 and 52000 and above add
		// nothing, and some ranges shrink the caller's rect.
		if( settings == null) {
			return;
		}
		int kind = settings.mode;
		if( kind != 0 && kind != 2) {
			return;
		}
		int code = settings.code;
		// Codes below 100 use the code itself as the vertex count; 0–2 add nothing, because
		// addSmoothPolygon needs more than two vertices.
		if( code < 100) {
			addSmoothPolygon( path, rect, code, settings.offsetX, settings.offsetY);
			return;
		}
		if( code < 200) {
			addSmoothPolygon( path, rect, code - 100, settings.offsetX, settings.offsetY);
			return;
		}
		if( code < 300) {
			// num = code − 200 vertices. After NativePath.k, results[0] selects either a single
			// closed polyline of results[1] points (value 1) or results[1] segments whose end
			// indices start at results[2] (value 2).
			int num = code - 200;
			float ratio = settings.offsetX;
			if( num > 2) {
				float[] xpoints = new float[ num * 10];
				float[] ypoints = new float[ num * 10];
				// the type, the segment count and up to one segment end a point
				int[] results = new int[ num * 10 + 2];
				NativePath.k( xpoints, ypoints, results, rect.left, rect.top, rect.right, rect.bottom, num, 0.0F, ratio);
				if( path != null) {
					if( results[ 0] == 1) {
						// 一筆書き
						path.moveTo( xpoints[ 0], ypoints[ 0]);
						for( int i = 1; i < results[ 1]; ++i) {
							path.lineTo( xpoints[ i], ypoints[ i]);
						}
						path.close();
					}
					else if( results[ 0] == 2) {
						// 複数の区間
						int segments = results[ 1];
						// Each segment joins poi up to end − 2, closes, then adds a line to point
						// end. Example: results {2, 2, 5, 9} gives lineTo p1–p3, close, lineTo p5,
						// then lineTo p4–p7, close, lineTo p9.
						int poi = 1;
						path.moveTo( xpoints[ 0], ypoints[ 0]);
						for( int i = 0; i < segments; ++i) {
							int end = results[ i + 2];
							for(; poi < end - 1; ++poi) {
								path.lineTo( xpoints[ poi], ypoints[ poi]);
							}
							path.close();
							path.lineTo( xpoints[ end], ypoints[ end]);
						}
					}
				}
			}
			return;
		}
		if( code < 400) {
			return;
		}
		if( code < 600) {
			// For 400–502 the count code − 500 is at most 2, so nothing is added; 503–599 give 3
			// to 99 vertices.
			addSmoothPolygon( path, rect, code - 500, settings.offsetX, settings.offsetY);
			return;
		}
		if( code < 2000) {
			if( code < 1100) {
				// 600–1099 pass the whole code as addCurvedPolygon's num.
				addCurvedPolygon( path, rect, code, settings.offsetX);
				return;
			}
			float[] xpoints = new float[ 50];
			float[] ypoints = new float[ 50];
			int[] results = { 0};
			// 1100–1999 are read back as a start point plus cubic triples, like addCurvedOval.
			NativePath.d( xpoints, ypoints, results, rect.left, rect.top, rect.right, rect.bottom, code, settings.offsetX, settings.offsetY);
			int pathpointnum = results[0];
			path.moveTo( xpoints[ 0], ypoints[ 0]);
			for( int i = 1; i < pathpointnum; i += 3) {
				path.cubicTo( xpoints[ i], ypoints[ i], xpoints[ i + 1], ypoints[ i + 1], xpoints[ i + 2], ypoints[ i + 2]);
			}
			path.close();
			return;
		}
		if( code < 3000) {
			// base strips the hundreds block for 2000–2299; for 2300–2999 it stays 0, and the
			// whole code becomes the vertex count.
			int base = 0;
			if( code < 2100) {
				base = 2000;
			}
			else if( code < 2200) {
				base = 2100;
			}
			else if( code < 2300) {
				base = 2200;
			}
			addSmoothPolygon( path, rect, code - base, settings.offsetX, settings.offsetY);
			// 中心に小さな形状を重ねる
			float radius = rect.width() * 0.5F * 0.375F * 0.5F;
			if( settings.offsetY < 0.0F) {
				radius *= -settings.offsetY;
			}
			else if( settings.offsetY > 0.0F) {
				radius *= settings.offsetY;
			}
			addRoundedPolygon( path, rect.centerX(), rect.centerY(), radius, radius, code - base, 0.95F);
			return;
		}
		if( code < 5000) {
			return;
		}
		if( code < 6000) {
			// 5000–5999 pass the code itself as addCurvedOval's vertex count.
			addCurvedOval( path, rect.centerX(), rect.centerY(), rect.width() * 0.5F, rect.height() * 0.5F, code, settings.offsetX);
			return;
		}
		if( code < 21000) {
			// Below 20003, num is at most 2 and nothing is added; 20003–20999 give 3 to 999
			// vertices, with offsetX as the start angle.
			int num = code - 20000;
			if( num > 2) {
				int size = num * 10;
				addScaledPolygon( path, rect.centerX(), rect.centerY(), rect.width() * 0.5F, rect.height() * 0.5F, num, settings.offsetX, 0.625F);
			}
			return;
		}
		if( code < 22000) {
			// Only the last two digits give the vertex count, so 21005 and 21605 both give 5.
			int num = code % 100;
			float rx = rect.width() * 0.5F;
			float ry = rect.height() * 0.5F;
			// The sign of offsetY picks the axis: negative scales ry, and positive scales rx.
			if( settings.offsetY < 0.0F) {
				ry *= -settings.offsetY;
			}
			else if( settings.offsetY > 0.0F) {
				rx *= settings.offsetY;
			}
			addRoundedPolygon( path, rect.centerX(), rect.centerY(), rx, ry, num, settings.offsetX);
			if( 21500 < code) {
				Path work = new Path();
				Matrix matrix = new Matrix();
				float centerX = rect.centerX();
				float centerY = rect.centerY();
				rect.width();
				rect.height();
				work.reset();
				matrix.reset();
				float innerAngle = 45.0F;
				// 45度回転させる
				matrix.setRotate( 45.0F, centerX, centerY);
				work.addPath( path, matrix);
				path.reset();
				path.addPath( work);
				work.reset();
				// 外側に4つ縮小して配置
				float outerAngle = 0.0F;
				// Each copy is scaled about a pivot offset from the centre, which also moves it
				// toward that pivot: its centre lands at centre + (1 − s) × offset. For width 100
				// the outer x offset is 63.75 and s is 0.234375, so the right-hand copy's centre
				// sits about 48.8 right of the centre.
				float[] outerScales = { 0.375F, 0.375F, 0.375F, 0.375F};
				float outerX = rect.width() * 0.85F * 0.75F;
				float outerY = outerX * 0.75F;
				for( int i = 0; i < 4; ++i) {
					double rad = outerAngle * Math.PI / 180.0;
					float dx = (float)Math.cos( rad) * outerX;
					float dy = (float)Math.sin( rad) * outerY;
					float s = outerScales[ i] * 0.625F;
					matrix.setScale( s, s, dx + centerX, dy + centerY);
					work.addPath( path, matrix);
					outerAngle += 90.0F;
				}
				// 斜め方向に4つ縮小して配置
				float[] innerScales = { 0.375F, 0.5F, 0.375F, 0.5F};
				float innerX = rect.width() * 0.75F * 0.75F;
				float innerY = innerX * 0.75F;
				for( int i = 0; i < 4; ++i) {
					double rad = innerAngle * Math.PI / 180.0;
					float dx = (float)Math.cos( rad) * innerX;
					float dy = (float)Math.sin( rad) * innerY;
					float s = innerScales[ i] * 0.625F;
					matrix.setScale( s, s, dx + centerX, dy + centerY);
					work.addPath( path, matrix);
					innerAngle += 90.0F;
				}
				// Only the eight copies remain; the 45°-turned shape itself is discarded here.
				path.reset();
				matrix.reset();
				path.addPath( work, matrix);
			}
			return;
		}
		if( code < 23000) {
			float rx = rect.width() * 0.5F;
			float ry = rect.height() * 0.5F;
			addWavyPolygon( path, rect.centerX(), rect.centerY(), rx, ry, code - 22000, settings.offsetX);
			return;
		}
		if( code < 25000) {
			// 23000–24999 ignore the code and both offsets, passing 0 and 0.5.
			addCurvedOval( path, rect.centerX(), rect.centerY(), rect.width() * 0.5F, rect.height() * 0.5F, 0, 0.5F);
			return;
		}
		if( code < 26000) {
			float rx = rect.width() * 0.5F;
			float ry = rect.height() * 0.5F;
			addScaledPolygon( path, rect.centerX(), rect.centerY(), rx, ry, code - 25000, settings.offsetX, 0.625F);
			return;
		}
		if( code < 27000) {
			// 26000 adds a full 360° arc; 26001 trims the height as addShapeByCode's 27002 does;
			// and 26500 passes a copy of rect, so the caller's rect stays unchanged.
			if( code == 26000) {
				path.addArc( rect, 0.0F, 360.0F);
			}
			else if( code == 26001) {
				RectF rectF = new RectF( rect);
				float rad = rectF.height() * 0.375F * 0.5F;
				rectF.top += rad;
				rectF.bottom -= rad;
				path.addOval( rectF, Path.Direction.CW);
			}
			else if( code == 26500) {
				addClippedPath( path, new RectF( rect));
			}
			return;
		}
		if( code < 28000) {
			switch( code) {
			case 27000:
				path.addRect( rect, Path.Direction.CW);
				return;
			case 27001:
				addCurveRect( path, rect, settings.offsetX);
				return;
			case 27002:
				{
					float h = rect.height();
					float top = rect.top;
					float rad = h * 0.375F * 0.5F;
					// Trims 0.1875 × height from the top and bottom of the caller's rect itself,
					// not a copy, before adding a plain rectangle.
					rect.top = top + rad;
					rect.bottom -= rad;
					path.addRect( rect, Path.Direction.CW);
					return;
				}
			case 27003:
				{
					float h = rect.height();
					float top = rect.top;
					float rad = h * 0.375F * 0.5F;
					rect.top = top + rad;
					rect.bottom -= rad;
					addCurveRect( path, rect, settings.offsetX);
					return;
				}
			case 27004:
				// 比率の符号で縮める方向を決める
				if( settings.offsetX < 0.0F) {
					// Example: width 100 and offsetX −0.5 give half 25, so left and right become
					// the centre ∓ 25; offsetX 0 keeps the whole rect. These changes are written
					// into the caller's rect.
					float ratio = -settings.offsetX;
					float half = rect.width() * ratio * 0.5F;
					float centerX = rect.centerX();
					rect.left = centerX - half;
					rect.right = centerX + half;
				}
				else if( settings.offsetX > 0.0F) {
					float ratio = settings.offsetX;
					float half = rect.height() * ratio * 0.5F;
					float centerY = rect.centerY();
					rect.top = centerY - half;
					rect.bottom = centerY + half;
				}
				path.addRect( rect, Path.Direction.CW);
				return;
			default:
				return;
			}
		}
		if( code < 29000) {
			addCompositeShape( path, rect, code, settings.offsetX);
			return;
		}
		if( code < 31000) {
			addPolygonOutline( path, rect, settings.offsetX, settings.offsetY);
			return;
		}
		if( code < 52000) {
			Path basePath = new Path();
			Path subPath = new Path();
			Matrix matrix = new Matrix();
			// sizeType is the thousands digit and layout the tens and hundreds digits read as one
			// number; arrange keeps only the bits worth 2 and 8, so it is 0, 2, 8 or 10. Example:
			// 31010 gives sizeType 1, layout 1 and arrange 2.
			int sizeType = (int)( code / 1000.0F % 10.0F);
			int layout = (int)( code / 10.0F % 100.0F);
			int arrange = code & 0xa;
			float rx = rect.width() * 0.5F;
			float ry = rect.height() * 0.5F;
			float ratio = settings.offsetX;
			float strokeRatio;
			// sizeType 1 shrinks both radii to 37.5% and uses the larger 0.2 ratio for
			// addScaledPolygon.
			if( sizeType == 1) {
				rx *= 0.375F;
				ry *= 0.375F;
				strokeRatio = 0.2F;
			}
			else {
				strokeRatio = 0.01875F;
			}
			// From 50100 up, the second shape is the same size as the first.
			if( code >= 50100) {
				ratio = 1.0F;
			}
			basePath.reset();
			addScaledPolygon( basePath, rect.centerX(), rect.centerY(), rx, ry, 4, 0.0F, strokeRatio);
			subPath.reset();
			addScaledPolygon( subPath, rect.centerX(), rect.centerY(), rx * ratio, ry * ratio, 4, 0.0F, strokeRatio / ratio * 0.75F);
			float[] scales = null;
			float[] degrees;
			int[] selects;
			float[] subDegrees;
			// Unless arrange is exactly 8, so 10 also takes this branch, the rotations 0° and 90°
			// each pick the base or second shape by selects, and two copies of the second shape at
			// 45° and 135° are then scaled by scales. With arrange 8, four rotations 0°, 90°, 45°
			// and 135° are used, and no extra copies are made.
			if( arrange != 8) {
				degrees = new float[]{ 0.0F, 90.0F};
				if( layout == 1) {
					selects = new int[]{ 0, 1};
					scales = new float[]{ 0.75F, 0.75F};
				}
				else if( layout == 2) {
					selects = new int[]{ 0, 1};
					scales = new float[]{ 1.0F, 0.75F};
				}
				else {
					selects = new int[]{ 0, 0};
					scales = new float[]{ 1.0F, 1.0F};
				}
				subDegrees = new float[]{ 45.0F, 135.0F};
			}
			else {
				degrees = new float[]{ 0.0F, 90.0F, 45.0F, 135.0F};
				if( layout == 1) {
					selects = new int[]{ 0, 0, 0, 1};
				}
				else if( layout == 2) {
					selects = new int[]{ 0, 1, 1, 1};
				}
				else if( layout == 3) {
					selects = new int[]{ 1, 0, 1, 1};
				}
				else {
					selects = new int[]{ 0, 0, 1, 1};
				}
				subDegrees = null;
			}
			// 回転させて重ねる
			for( int i = 0; i < selects.length; ++i) {
				float degree = degrees[ i];
				Path source = selects[ i] != 1 ? basePath : subPath;
				matrix.reset();
				// Rotation is about rect's centre, so every copy shares that centre.
				matrix.postRotate( degree, rect.centerX(), rect.centerY());
				path.addPath( source, matrix);
			}
			if( subDegrees != null) {
				for( int i = 0; i < subDegrees.length; ++i) {
					float degree = subDegrees[ i];
					float s = scales[ i];
					matrix.reset();
					matrix.postRotate( degree, rect.centerX(), rect.centerY());
					// postScale after postRotate scales the already-rotated copy about the same
					// centre.
					matrix.postScale( s, s, rect.centerX(), rect.centerY());
					path.addPath( subPath, matrix);
				}
			}
			// 中心の形状
			subPath.reset();
			float radius = rect.width() * 0.5F * 0.375F * 0.5F;
			if( settings.offsetY < 0.0F) {
				radius *= -settings.offsetY;
			}
			else if( settings.offsetY > 0.0F) {
				radius *= settings.offsetY;
			}
			// The centre shape uses 37.5% of a radius computed as in the 2000–2999 range.
			float centerRadius = radius * 0.375F;
			addRoundedPolygon( subPath, rect.centerX(), rect.centerY(), centerRadius, centerRadius, 4, 0.95F);
			path.addPath( subPath);
		}
	}

	/**
	 * コードに応じた円をパスに設定し、線の太さを返す
	 * @param path 円を設定するパス
	 * @param rectF 描画する長方形
	 * @return 線の太さ、対象外のコードは0
	 */
	public final float addCircleAndStrokeWidth( Path path, RectF rectF) {
		// For four code bands and for 50001–59999, replaces path's contents with one circle at
		// rectF's centre and returns a stroke width. For any other code, including band edges such
		// as 100 or 200, returns 0 and leaves path as it was.
		if( settings == null) {
			return 0.0F;
		}

		int code = settings.code;
		float radius;
		float strokeWidth = 0.075f;
		// Radius is 31.25% of the width here, and the stroke 0.5% of it.
		if( 100 < code && code < 200) {
			radius = rectF.width() * 0.625f * 0.5f;
			strokeWidth = rectF.width() * 0.005f;
		}
		else if( 500 < code && code < 600) {
			radius = rectF.width() * 0.5f * 0.5f;
			// The 0.5%-of-width stroke replaces the 0.075 default only when it is at least 0.075,
			// which needs a width of 15 or more: width 10 keeps 0.075, and width 200 gives 1.
			float val = rectF.width() * 0.005f;
			if( !( val < 0.075f)) {
				strokeWidth = val;
			}
		}
		else if( 2100 < code && code < 2200) {
			radius = rectF.width() * 0.625f * 0.5f;
			strokeWidth = rectF.width() * 0.005f;
		}
		else if( 2200 < code && code < 2300) {
			radius = rectF.width() * 0.5f * 0.5f;
			float v = rectF.width() * 0.005f;
			if( !( v < 0.075f)) {
				strokeWidth = v;
			}
		}
		else if( 50000 < code && code < 60000) {
			// mode is the thousands digit of code % 10000, and the radius scales with
			// settings.spin. Example: width 200, spin 0.5 and mode 1 give radius 47.5, base 0.75
			// and stroke 1.125.
			int mode = (int)( settings.code % 10000 / 1000.0f);
			float degree = settings.spin;
			float base;
			if( mode == 1) {
				radius = rectF.width() * ( degree * 0.95f) * 0.5f;
				base = rectF.width() * 0.00125f * 3.0f;
			}
			else {
				radius = rectF.width() * degree * 0.5f;
				base = rectF.width() * 0.00125f;
			}
			strokeWidth = base * 1.5F; // 少しペンの幅が大きくなるように
		}
		else {
			return 0.0F;
		}
		//ここに円の作成
		path.reset();
		path.addCircle(rectF.centerX(), rectF.centerY(), radius, Path.Direction.CW);

		return strokeWidth;
	}

	/**
	 * 回転した形状2のアイコンを描画する
	 * @param drawCanvas
	 * @param rect 描画する長方形
	 * @param col ストロークの色
	 * @param fillCol 塗りつぶしの色
	 */
	public final void drawRotatedShape( Canvas drawCanvas, RectF rect, int col, int fillCol) {

		//描画の準備
		Canvas canvas = drawCanvas;
		// Rotates drawCanvas by −135° about the shape's centre and draws mode 2's segments with
		// one paint in both slots: the col stroke for style 2, otherwise the fillCol fill. The
		// rotation stays on drawCanvas after return.
		Paint paint = new Paint( Paint.ANTI_ALIAS_FLAG);
		paint.setColor( col);
		paint.setStyle( Paint.Style.STROKE);
		paint.setStrokeWidth( settings.strokeRatio);
		paint.setAntiAlias( true);

		Paint fillpaint = new Paint( Paint.ANTI_ALIAS_FLAG);
		fillpaint.setColor( fillCol);
		fillpaint.setStyle( Paint.Style.FILL);
		fillpaint.setAntiAlias( true);

		RectF rectF = new RectF( rect);
		Paint shapePaint = paint;

		if( settings.style == 2) {
			// 枠線を指定
			rectF.left = rectF.left + settings.strokeRatio;
			// Equal insets on all sides keep the centre, so the pivot below is rect's centre in
			// either style; the points themselves still come from rect.
			rectF.top = rectF.top + settings.strokeRatio;
			rectF.right = rectF.right - settings.strokeRatio;
			rectF.bottom = rectF.bottom - settings.strokeRatio;
		}
		else {
			shapePaint = fillpaint;
		}
		canvas.rotate( -135.0f, rectF.centerX(), rectF.centerY());

		float xpoints[] = new float[ 50];
		float ypoints[] = new float[ 50];
		int endpoints[] = new int[ 50];
		int modes[] = new int[ 50];
		int[] results = { 0};
		NativePath.j( xpoints, ypoints, endpoints, modes, results, 2, rect.left, rect.top, rect.right, rect.bottom, 0f);
		int pathpointnum = results[0];
		IconDrawer.drawPathSegments( drawCanvas, xpoints, ypoints, endpoints, modes, pathpointnum, shapePaint, shapePaint, Color.TRANSPARENT, false);
	}

	/**
	 * 配列の大きさを指定して形状のアイコンを描画する
	 * @param drawCanvas
	 * @param rect 描画する長方形
	 * @param mode NativePathのタイプを変える
	 * @param col ストロークと塗りつぶしの色
	 * @param capacity 座標配列の大きさ
	 */
	public final void drawShapeWithBuffer( Canvas drawCanvas, RectF rect, int mode, int col, int capacity) {
		// Like drawRotatedPolygon, but capacity sizes all four buffers, both paints use col, and
		// the clear types get Color.TRANSPARENT.
		Paint paint = new Paint( Paint.ANTI_ALIAS_FLAG);
		paint.setColor( col);
		paint.setStyle( Paint.Style.STROKE);
		paint.setStrokeWidth( settings.strokeRatio);
		paint.setAntiAlias( true);

		Paint fillpaint = new Paint( Paint.ANTI_ALIAS_FLAG);
		fillpaint.setColor( col);
		fillpaint.setStyle( Paint.Style.FILL);
		fillpaint.setAntiAlias( true);

		float xpoints[] = new float[ capacity];
		float ypoints[] = new float[ capacity];
		int endpoints[] = new int[ capacity];
		int modes[] = new int[ capacity];
		int[] results = { 0};
		NativePath.j( xpoints, ypoints, endpoints, modes, results, mode, rect.left, rect.top, rect.right, rect.bottom, 0f);
		IconDrawer.drawPathSegments( drawCanvas, xpoints, ypoints, endpoints, modes, results[0], paint, fillpaint, Color.TRANSPARENT, false);
	}

	/**
	 * 回転したポリゴン形状のアイコンを描画する
	 * @param drawCanvas
	 * @param rect 描画する長方形
	 * @param col ストロークの色
	 * @param fillCol 塗りつぶしの色
	 */
	public final void drawRotatedWithDots( Canvas drawCanvas, RectF rect, int col, int fillCol) {

		//描画の準備
		Canvas canvas = drawCanvas;
		// Draws the same rotated mode 2 shape as drawRotatedShape, turns the canvas back +135°,
		// then draws three fillCol petals as drawPetals does, with distance 0.25 × width, inside a
		// halved rect.
		Paint paint = new Paint( Paint.ANTI_ALIAS_FLAG);
		paint.setColor( col);
		paint.setStyle( Paint.Style.STROKE);
		paint.setStrokeWidth( settings.strokeRatio);
		paint.setAntiAlias( true);

		Paint fillpaint = new Paint( Paint.ANTI_ALIAS_FLAG);
		fillpaint.setColor( fillCol);
		fillpaint.setStyle( Paint.Style.FILL);
		fillpaint.setAntiAlias( true);

		Paint shapePaint = paint;
		RectF rectF = new RectF( rect);

		if( settings.style == 2) {
			// 枠線を指定
			rectF.left = rectF.left + settings.strokeRatio;
			rectF.top = rectF.top + settings.strokeRatio;
			rectF.right = rectF.right - settings.strokeRatio;
			rectF.bottom = rectF.bottom - settings.strokeRatio;
		}
		else {
			shapePaint = fillpaint;
		}
		canvas.rotate( -135.0f, rectF.centerX(), rectF.centerY());

		float xpoints[] = new float[ 50];
		float ypoints[] = new float[ 50];
		int endpoints[] = new int[ 50];
		int modes[] = new int[ 50];
		int[] results = { 0};
		NativePath.j( xpoints, ypoints, endpoints, modes, results, 2, rect.left, rect.top, rect.right, rect.bottom, 0f);
		int pathpointnum = results[0];
		IconDrawer.drawPathSegments( drawCanvas, xpoints, ypoints, endpoints, modes, pathpointnum, shapePaint, shapePaint, Color.TRANSPARENT, false);

		// rect and rectF share a centre, so this undoes the −135° turn.
		canvas.rotate( 135.0f, rect.centerX(), rect.centerY());
		// 描画範囲を縮める
		rect.left *= 0.5F;
		// Halving every edge also halves the position, pulling the rect toward the canvas origin:
		// 100..300 becomes 50..150. The caller's rect is changed.
		rect.top *= 0.5F;
		rect.right *= 0.5F;
		rect.bottom *= 0.5F;
		//描画の準備
		Paint petalPaint = new Paint( Paint.ANTI_ALIAS_FLAG);
		petalPaint.setColor( fillCol);
		petalPaint.setStyle( Paint.Style.FILL);
		petalPaint.setAntiAlias( true);
		PointF offset = new PointF( rect.centerX(), rect.centerY() - rect.height() * 0.1F);
		float distance = rect.width() * 0.25F;
		float radians = 1.8325957F;
		// 描く長方形
		RectF roundRect = new RectF();
		Path path = new Path();
		float subRatio = 1.0F;

		for( int roop = 0; roop <= 0; ++roop) {
			for( int sIndex = 0; sIndex < 3; ++sIndex) {
				double angle = radians;
				float cosVal = (float)Math.cos( angle);
				float sinVal = (float)Math.sin( angle);
				PointF roundCenter = new PointF( offset.x, offset.y);
				roundCenter.x += cosVal * distance;
				roundCenter.y += sinVal * distance;
				roundRect.right = rect.width() * 1.0F * subRatio;
				roundRect.bottom = rect.height() * 1.0F * subRatio;
				roundRect.left = roundCenter.x - roundRect.right * 0.5F;
				roundRect.top = roundCenter.y - roundRect.bottom * 0.5F;
				roundRect.right += roundRect.left;
				roundRect.bottom += roundRect.top;

				addSmoothPolygon( path, roundRect, 4, 0.8F, 0.0F);

				// 横幅を半分にして描画
				drawCanvas.scale( 0.5F, 1.0F, roundRect.centerX(), roundRect.centerY());
				drawCanvas.drawPath( path, petalPaint);
				path.reset();

				drawCanvas.scale( 2.0F, 1.0F, roundRect.centerX(), roundRect.centerY());

				radians += -2.0943952F; // -120度 ずつ変える
				subRatio = (float)( subRatio * 0.85); // 縮尺を変える
			}
		}
	}

	/**
	 * 回転した形状3を塗りつぶして描画する
	 * @param drawCanvas
	 * @param rect 描画する長方形
	 * @param col ストロークの色
	 * @param fillCol 塗りつぶしの色
	 */
	public final void drawRotatedFill( Canvas drawCanvas, RectF rect, int col, int fillCol) {

		//描画の準備
		Canvas canvas = drawCanvas;
		// Rotates drawCanvas −135° about rect's centre, left in place after return, and fills mode
		// 3's segments in fillCol with one paint in both slots.
		Paint paint = new Paint( Paint.ANTI_ALIAS_FLAG);
		paint.setColor( col);
		paint.setStyle( Paint.Style.STROKE);
		paint.setStrokeWidth( settings.strokeRatio);
		paint.setAntiAlias( true);

		Paint fillpaint = new Paint( Paint.ANTI_ALIAS_FLAG);
		fillpaint.setColor( fillCol);
		fillpaint.setStyle( Paint.Style.FILL);
		fillpaint.setAntiAlias( true);

		canvas.rotate( -135.0f, rect.centerX(), rect.centerY());

		float xpoints[] = new float[ 50];
		float ypoints[] = new float[ 50];
		int endpoints[] = new int[ 50];
		int modes[] = new int[ 50];
		int[] results = { 0};
		NativePath.j( xpoints, ypoints, endpoints, modes, results, 3, rect.left, rect.top, rect.right, rect.bottom, 0f);
		int pathpointnum = results[0];
		IconDrawer.drawPathSegments( drawCanvas, xpoints, ypoints, endpoints, modes, pathpointnum, fillpaint, fillpaint, Color.TRANSPARENT, false);
	}

	/**
	 * 4つの角丸四角形のアイコンを描画する
	 * @param drawCanvas
	 * @param rect 描画する長方形
	 * @param col ストロークの色
	 * @param fillCol 塗りつぶしの色
	 */
	public final void drawFourSquares( Canvas drawCanvas, RectF rect, int col, int fillCol) {

		// 4つの四角の色
		int[] fillColors = new int[ 4];
		// Draws a 2×2 grid of rounded rectangles in row order: top-left, top-right, bottom-left,
		// bottom-right. Style 0 fills them with four fixed colors; any other style strokes all
		// four in col at Paint's default stroke width.
		Paint.Style fillStyle = Paint.Style.FILL;
		if( settings.style == 0) {
			fillColors[ 0] = Color.argb( 255, 223, 191, 255);
			fillColors[ 1] = Color.argb( 255, 255, 191, 191);
			fillColors[ 2] = Color.argb( 255, 223, 255, 191);
			fillColors[ 3] = Color.argb( 255, 191, 223, 255);
		}
		else {
			fillColors[ 0] = col;
			fillColors[ 1] = col;
			fillColors[ 2] = col;
			fillColors[ 3] = col;
			fillStyle = Paint.Style.STROKE;
		}
		Paint paint = new Paint( Paint.ANTI_ALIAS_FLAG);
		paint.setColor( fillCol);
		paint.setStyle( fillStyle);
		paint.setAntiAlias( true);

		PointF orgSize = new PointF();
		orgSize.x = rect.width();
		orgSize.y = rect.height();
		//四角の大きさ
		float sizeX = 0.5F * orgSize.x;
		float sizeY = 0.5F * orgSize.y;
		//四角の位置
		float centerX = rect.left;
		float centerY = rect.top;

		Path pathData = new Path();
		int sIndex = 0;
		for( int idx = 0; idx < 2; ++idx) {
			centerX = rect.left;
			for( int idx1 = 0; idx1 < 2; ++idx1) {
				float nextX = centerX + sizeX;
				RectF cellRect = new RectF( centerX, centerY, nextX, centerY + sizeY);
				RectF roundRect = new RectF( cellRect);
				// The right and bottom use the already shrunken width and height, so the margins
				// differ: a 0..50 cell becomes 2.5..45.25.
				roundRect.left += roundRect.width() * 0.05f;
				roundRect.top += roundRect.height() * 0.05f;
				roundRect.right = roundRect.width() * 0.9f + roundRect.left;
				roundRect.bottom = roundRect.height() * 0.9f + roundRect.top;
				paint.setColor( fillColors[ sIndex]);
				addCurveRect( pathData, roundRect, 0.2F);
				drawCanvas.drawPath( pathData, paint);
				pathData.reset();
				sIndex++;
				//四角を書く場所を移動
				centerX = nextX;
			}
			//四角を書く場所を下に移動
			centerY += sizeY;
		}
	}

	/**
	 * 屋根付きの本体と円のアイコンを描画する
	 * @param drawCanvas
	 * @param rect 描画する長方形
	 * @param col ストロークの色
	 * @param fillCol 塗りつぶしの色
	 */
	public final void drawHouseIcon( Canvas drawCanvas, RectF rect, int col, int fillCol) {

		//描画の準備
		Paint paint = new Paint( Paint.ANTI_ALIAS_FLAG);
		// Style 0 draws only a stroked circle. Other styles outline a wide body topped by a
		// narrower raised part and draw a circle inside the body; style 2 swaps the two colors.
		paint.setColor( col);
		paint.setStyle( Paint.Style.STROKE);
		paint.setStrokeWidth( settings.strokeRatio);
		paint.setAntiAlias( true);

		Paint fillpaint = new Paint( Paint.ANTI_ALIAS_FLAG);
		fillpaint.setColor( fillCol);
		fillpaint.setStyle( Paint.Style.FILL);
		fillpaint.setAntiAlias( true);

		if( settings.style == 2) {
			paint.setColor( fillCol);
			fillpaint.setColor( col);
		}

		float adjustW = rect.width();
		float adjustH = rect.height();
		float unit = adjustW / 40.0F;

		// 本体
		RectF rectF = new RectF();
		rectF.right = adjustW * 1.0F * 1.0F;
		// The body is rect's full width, with height width / 1.414, and is placed using margin,
		// which reduces to (height − 0.875 × width) / 2 because the adjustH factors cancel.
		// Example: a 100×100 rect gives a body height of about 70.7 and a margin of 6.25.
		rectF.bottom = rectF.width() / 1.414F;
		rectF.left = rect.left + ( adjustW - rectF.width()) * 0.5F;
		float bodyTop = rect.top + adjustH - rectF.height();
		float margin = adjustH * (( adjustH - adjustW * 0.89285713F * 0.98F * 1.0F) * 0.5F / adjustH);
		rectF.top = bodyTop - margin;
		rectF.right += rectF.left;
		rectF.bottom += rectF.top;

		// 上部の出っ張り
		RectF bodyRect = new RectF();
		bodyRect.right = rectF.width() * 0.89285713F * 0.8F;
		bodyRect.bottom = rectF.height() * 0.89285713F;
		bodyRect.left = rect.left + ( adjustW - bodyRect.width()) * 0.5F;
		bodyRect.top = rect.top + margin;
		bodyRect.right += bodyRect.left;
		bodyRect.bottom += bodyRect.top;
		float shrink = bodyRect.width() * 0.1F;
		bodyRect.left += shrink;
		bodyRect.right -= shrink;

		PointF circleCenter = new PointF();
		circleCenter.x = rectF.centerX();
		circleCenter.y = rectF.centerY();
		float radius = rectF.height() * 0.5F;
		if( settings.style == 0) {
			// The ring width is proportional to the radius; the circle is drawn at the radius
			// minus that width and lifted by half of it.
			float strokeWidth = ( radius - 0.89285713F * radius) * 1.5F;

			paint = new Paint( Paint.ANTI_ALIAS_FLAG);
			paint.setColor( col);
			paint.setStyle( Paint.Style.STROKE);
			paint.setStrokeWidth( strokeWidth);
			paint.setAntiAlias( true);

			drawCanvas.drawCircle( circleCenter.x, circleCenter.y - 0.5f * strokeWidth, radius - strokeWidth * 1.0f, paint);
			return;
		}
		float lineWidth = unit * 2.0F;
		paint = new Paint( Paint.ANTI_ALIAS_FLAG);
		paint.setColor( settings.style == 2 ? fillCol : col);
		paint.setStyle( Paint.Style.STROKE);
		paint.setStrokeWidth( lineWidth);
		paint.setAntiAlias( true);

		fillpaint = new Paint( Paint.ANTI_ALIAS_FLAG);
		fillpaint.setColor( settings.style == 2 ? col : fillCol);
		fillpaint.setStyle( Paint.Style.FILL);
		fillpaint.setStrokeWidth( lineWidth);
		fillpaint.setAntiAlias( true);

		float half = 0.5F * lineWidth;
		// Both rects are inset by half the line width (2 units of width / 40), so each stroke's
		// outer edge lands on the original edge.
		bodyRect.left = bodyRect.left + half;
		bodyRect.top = bodyRect.top + half;
		bodyRect.right = bodyRect.right - half;
		bodyRect.bottom = bodyRect.bottom - half;

		rectF.left = rectF.left + half;
		rectF.top = rectF.top + half;
		rectF.right = rectF.right - half;
		rectF.bottom = rectF.bottom - half;
		// 形をつくろう
		Path homePath = new Path();
		// Outline order: the raised part's top edge, a slant out to 115% of its width at the
		// body's top, the body's right, bottom and left sides, then a slant back in from 15% left
		// of the raised part, closed to the start.
		homePath.moveTo( bodyRect.left, bodyRect.top);
		homePath.lineTo( bodyRect.right, bodyRect.top);
		homePath.lineTo( bodyRect.left + bodyRect.width() * 1.15F, rectF.top);
		homePath.lineTo( rectF.left + rectF.width(), rectF.top);
		homePath.lineTo( rectF.left + rectF.width(), rectF.top + rectF.height());
		homePath.lineTo( rectF.left, rectF.top + rectF.height());
		homePath.lineTo( rectF.left, rectF.top);
		homePath.lineTo( bodyRect.left - bodyRect.width() * 0.15F, rectF.top);
		homePath.close();
		drawCanvas.drawPath(homePath, paint);
		drawCanvas.drawCircle( circleCenter.x, circleCenter.y - half, radius - lineWidth * 2.0F, paint);
	}

	/**
	 * 円でクリップした中に三角形を2つ描画する
	 * @param drawCanvas
	 * @param rect 描画する長方形
	 * @param col ストロークの色
	 * @param fillCol 塗りつぶしの色
	 */
	public final void drawClippedCircle( Canvas drawCanvas, RectF rect, int col, int fillCol)
	{
		//描画の準備
		Canvas canvas = drawCanvas;
		// Clips to a circle of rect's width, strokes a circle 1 inside it, then draws two
		// triangles: an outline right of centre, and a filled one rotated 180° about the centre to
		// the left side. save and restore bracket the work, so the clip and the 180° rotation both
		// end with the call.
		Paint paint = new Paint( Paint.ANTI_ALIAS_FLAG);
		paint.setColor( col);
		paint.setStyle( Paint.Style.STROKE);
		paint.setStrokeWidth( settings.strokeRatio);
		paint.setAntiAlias( true);

		Paint fillpaint = new Paint( Paint.ANTI_ALIAS_FLAG);
		fillpaint.setColor( fillCol);
		fillpaint.setStyle( Paint.Style.FILL);
		fillpaint.setAntiAlias( true);

		// 円でクリッピング
		canvas.save();
		float r = rect.width() * 0.5F;
		PointF bloc = new PointF( rect.centerX(), rect.centerY());

		Path maskPath = new Path();
		maskPath.addCircle(bloc.x, bloc.y, r, Path.Direction.CW);
		drawCanvas.clipPath(maskPath);

		drawCanvas.drawCircle( bloc.x, bloc.y, rect.width() * 0.5F - 1.0F, paint);

		// rr, half the radius less 1, is the triangles' half size; the first box is shrunk by a
		// further 1 on each side.
		float rr = r * 1.0F * 0.5F - 1.0F; // 枠線分を除く

		PointF blocTop = new PointF( bloc.x, bloc.y);
		PointF blocBottom = new PointF( bloc.x, bloc.y);
		blocTop.x += rect.height() * 0.175F;
		blocBottom.x -= rect.height() * 0.175F;
		int num = 3;
		float ratio = -0.625f;
		maskPath.reset();
		// 枠線の三角形
		RectF dotRect = new RectF( blocTop.x - rr + 1.0F, blocTop.y - rr + 1.0F, blocTop.x + rr - 1.0F, blocTop.y + rr - 1.0F);
		addSmoothPolygon( maskPath, dotRect, num, 0.0F, ratio);
		drawCanvas.rotate( 0.0F, rect.centerX(), rect.centerY());
		drawCanvas.drawPath(maskPath, paint);
		// 反対側の塗りつぶした三角形
		maskPath.reset();
		dotRect = new RectF( blocTop.x - rr + 0.0F, blocTop.y - rr + 0.0F, blocTop.x + rr - 0.0F, blocTop.y + rr - 0.0F);
		addSmoothPolygon( maskPath, dotRect, num, 0.0F, ratio);
		// The filled triangle is built in the same right-hand box; rotating the canvas before
		// drawing places it opposite the outline.
		drawCanvas.rotate( 180.0F, rect.centerX(), rect.centerY());
		drawCanvas.drawPath(maskPath, fillpaint);
		canvas.restore();
	}
}
