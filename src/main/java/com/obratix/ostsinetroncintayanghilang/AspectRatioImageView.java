/*
 * Sizes an ImageView so its box follows the drawable's intrinsic aspect ratio. The constructor
 * reads the layout attributes once: which dimension or dimensions drive the size, an optional
 * ancestor id, and width and height fractions. onMeasure first caps the content area at a fraction
 * of that ancestor's size. It then derives the other dimension, or fits both, from the drawable's
 * proportions and passes exact specs to the ImageView measurement. With no drawable, or with
 * neither flag set, the incoming specs pass through unchanged.
 */
package com.obratix.ostsinetroncintayanghilang;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView
	extends ImageView
{
	final private boolean widthDriven;
	final private boolean heightDriven;
	/**
	 * Id of an ancestor whose size caps this view. The ratios default to 1.0, and the cap is
	 * applied only when at least one of them differs from 1.0.
	 */
	final private int parentId;
	final private double widthRatio;
	final private double heightRatio;
	
	public AspectRatioImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // Bit 1 of the "driven by" flags selects the width, bit 2 the height
        widthDriven = (a.getInt(R.styleable.AspectRatioImageView_drivenBy, 0) & 0x1) == 1;
        heightDriven = (a.getInt(R.styleable.AspectRatioImageView_drivenBy, 0) & 0x2) == 2;
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
		final int padding = getPaddingLeft() + getPaddingRight();
		final int pvpadding = getPaddingTop() + getPaddingBottom();
		// Content limits are the spec sizes minus padding, so they can go negative when the
		// padding exceeds the offered size.
		double maxW = widthSpecSize - padding;
		double maxH = heightSpecSize - pvpadding;

		if (parentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			View view = (View) getParent();
			while (view != null) {
				if (view.getId() == parentId) {
					ViewGroup.LayoutParams params = view.getLayoutParams();
					if (params != null) {
						// A positive layout width is a fixed size, so it is used; MATCH_PARENT and
						// WRAP_CONTENT are negative, so the measured width is used instead.
						// Example: width 400, ratio 0.5, padding 20 gives pw = 180. That lowers
						// maxW only if 180 is below it.
						final double pw = (params.width > 0 ? params.width : view.getMeasuredWidth()) * widthRatio - padding;
						final double ph = (params.height > 0 ? params.height * heightRatio - pvpadding : view.getMeasuredHeight() * heightRatio - pvpadding);
						if (pw > 0 && maxW > pw) {
							maxW = pw;
						}
						if (ph > 0 && maxH > ph) {
							maxH = ph;
						}
					}
					// Only the nearest ancestor with a matching id is used.
					break;
				}
				// The root view's parent is the window, not a View: the walk ends there.
				view = view.getParent() instanceof View ? (View) view.getParent() : null;
			}
		}
		
		final Drawable drawable = getDrawable();
		if (drawable != null) {
			if (widthDriven && heightDriven) {
				final double dw = drawable.getIntrinsicWidth();
				final double dh = drawable.getIntrinsicHeight();
				if (dw > 0 && dh > 0) {
					// Taking the smaller scale makes the image fit inside both limits. Example:
					// maxW 300, maxH 200 and a 100x100 drawable give scales 3 and 2, so the size
					// is 200x200 plus padding. Math.abs keeps the scale non-negative when a limit
					// is negative.
					final double widthScale = Math.abs(maxW / dw);
			        final double heightScale = Math.abs(maxH / dh);
			        final double scale = Math.min(widthScale, heightScale);
					// Adding 0.5 before the int cast rounds positive sizes to the nearest pixel.
					widthSpecSize = (int)(dw * scale + 0.5) + padding;
					heightSpecSize = (int)(dh * scale + 0.5) + pvpadding;
					super.onMeasure(
						MeasureSpec.makeMeasureSpec(widthSpecSize, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(heightSpecSize, MeasureSpec.EXACTLY)
					);
				}
				else {
					// Drawables with no positive intrinsic size keep the parent's specs.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (widthDriven) {
				final double dw = drawable.getIntrinsicWidth();
				if (dw > 0) {
					// The incoming width spec is kept and the height follows it. Example: maxW 300
					// and a 200x100 drawable give 300*100/200 = 150, plus vertical padding.
					heightSpecSize = (int)(0.5 + (maxW * drawable.getIntrinsicHeight() / dw)) + pvpadding;
					super.onMeasure(
							widthMeasureSpec,
							MeasureSpec.makeMeasureSpec(heightSpecSize, MeasureSpec.EXACTLY)
					);
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (heightDriven) {
				final double dh = drawable.getIntrinsicHeight();
				if (dh > 0) {
					// Mirror of the width-driven case: the height spec is kept and the width is
					// derived from maxH.
					widthSpecSize = (int)(0.5 + (maxH * drawable.getIntrinsicWidth() / dh)) + padding;
					super.onMeasure(
						MeasureSpec.makeMeasureSpec(widthSpecSize, MeasureSpec.EXACTLY),
						heightMeasureSpec
					);
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
