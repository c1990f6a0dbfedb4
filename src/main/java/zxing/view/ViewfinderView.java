package zxing.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the scan frame over the camera preview: a centred square outline, dimmed outside.
 */
public class ViewfinderView extends View
{

	private static final int MASK_COLOR = 0x60000000;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ViewfinderView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		int width = getWidth();
		int height = getHeight();
		// Example: a 1080x1920 view gives side 675, left 202, top 622, right 877, bottom 1297.
		int side = Math.min(width, height) * 5 / 8;
		int left = (width - side) / 2;
		int top = (height - side) / 2;
		int right = left + side;
		int bottom = top + side;

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(MASK_COLOR);
		// Four bands that do not overlap, so the mask is not darkened twice and the frame stays
		// clear.
		canvas.drawRect(0, 0, width, top, paint);
		canvas.drawRect(0, top, left, bottom, paint);
		canvas.drawRect(right, top, width, bottom, paint);
		canvas.drawRect(0, bottom, width, height, paint);

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2);
		paint.setColor(Color.GREEN);
		canvas.drawRect(left, top, right, bottom, paint);
	}

	public void drawViewfinder()
	{
		// Only redraws. The frame depends on the view size alone.
		invalidate();
	}
}
