/*
 * Holds a position, rotation and scale as Number3d vectors plus an alpha, and blends one transform
 * toward another by linear interpolation. The constructors and setters store clones of the vectors
 * they are given, but the getters return the stored vectors themselves. interpolateTo feeds each
 * pair of components through the static interpolate helpers and writes the results back through
 * the setters.
 */
package com.galtalor.obsidian.core;

import min3d.vos.Number3d;

public class Transform implements Cloneable
{
	private Number3d mPosition = new Number3d(0, 0, 0);
	private Number3d mRotation = new Number3d(0, 0, 0);
	private Number3d mScale = new Number3d(1, 1, 1);
	private float mAlpha = 1;
	
	/**
	 * Applies the scalar interpolate to x, y and z separately and returns a new vector, leaving
	 * both inputs unchanged.
	 */
	public static Number3d interpolate(final Number3d fromPoint, final Number3d toPoint, final float factor)
	{
		return new Number3d(interpolate(fromPoint.x, toPoint.x, factor),
				interpolate(fromPoint.y, toPoint.y, factor),
				interpolate(fromPoint.z, toPoint.z, factor));
	}
	
	/**
	 * Factor 0 gives fromScalar and factor 1 gives toScalar; values outside 0..1 extrapolate. For
	 * example, from 2 to 10 at 0.25 gives 2 + 0.25 * 8 = 4.
	 */
	public static float interpolate(final float fromScalar, final float toScalar, final float factor)
	{
		return fromScalar + (factor * (toScalar - fromScalar));
	}
	
	/**
	 * A null vector keeps the field default: position and rotation (0,0,0), scale (1,1,1).
	 */
	public Transform(final Number3d position, final Number3d rotation, final Number3d scale, final float alpha)
	{
		if(position != null)
			mPosition = position.clone();
		if(rotation != null)
			mRotation = rotation.clone();
		if(scale != null)
			mScale = scale.clone();
		mAlpha = alpha;
	}
	
	public Transform()
	{
		this(new Number3d(), new Number3d(), new Number3d(1, 1, 1));
	}
	
	public Transform(final Number3d position, final Number3d rotation, final Number3d scale)
	{
		this(position, rotation, scale, 1);
	}
	
	/**
	 * The constructor clones the vectors returned by the getters, so the copy does not share
	 * vectors with this transform.
	 */
	@Override
	public Transform clone()
	{
		return new Transform(position(), rotation(), scale(), alpha());
	}
	
	/**
	 * Returns the held vector itself, so changing it changes this transform.
	 */
	public Number3d position()
	{
		return mPosition;
	}
	
	public void position(final Number3d value)
	{
		mPosition = value.clone();
	}
	
	public Number3d rotation()
	{
		return mRotation;
	}
	
	public void rotation(final Number3d value)
	{
		mRotation = value.clone();
	}
	
	public Number3d scale()
	{
		return mScale;
	}
	
	public void scale(final Number3d value)
	{
		mScale = value.clone();
	}
	
	public float alpha()
	{
		return mAlpha;
	}

	public void alpha(final float value)
	{
		mAlpha = value;
	}

	/**
	 * Changes this transform in place; other is only read.
	 */
	public void interpolateTo(final Transform other, final float factor)
	{
		position(Transform.interpolate(position(), other.position(), factor));
		rotation(Transform.interpolate(rotation(), other.rotation(), factor));
		scale(Transform.interpolate(scale(), other.scale(), factor));
		alpha(Transform.interpolate(alpha(), other.alpha(), factor));
	}
}
