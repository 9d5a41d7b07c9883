/*
 * Bridges an Android view to a J2ME-style MIDlet by forwarding size changes, draws, key presses
 * and releases, touches and sensor readings to the static midlet, which must be assigned before
 * the view is laid out or gets input. onSizeChanged records the canvas size in static fields.
 * onDraw uses that size to keep a static back buffer of matching size, then hands the midlet a
 * Graphics bound to the current Android canvas. Keys become MIDlet key codes, and touch moves are
 * filtered so only drags past a small threshold reach the midlet.
 */
package com.dorredex.zumzum.idreamsky;

import android.content.Context;
import android.graphics.Canvas;
import android.hardware.SensorListener;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

/**
 * View that draws, takes keystrokes, etc. for the J2ME GFX emulation
 */
public class MidletView extends View implements SensorListener
{

	/**
	 * Assigned by the constructor, so it holds the context of the most recently created view.
	 */
	public static Context appContext = null;

	/**
	 * Shared offscreen image, created lazily by onDraw; backBufferW and backBufferH record the
	 * size it was built at, so onDraw can tell when the canvas size has changed.
	 */
	public static Image backBuffer = null;

	public static int backBufferW = -1;

	public static int backBufferH = -1;

	/**
	 * Replaced whenever the back buffer is rebuilt, so a reference kept from before a resize
	 * points at the discarded image.
	 */
	public static Graphics backBufferGrphics = null;

	/**
	 * Reused across draws; onDraw rebinds it to each draw's Android canvas before the midlet
	 * paints.
	 */
	public Graphics graphics;

	public static MIDlet midlet;

	/**
	 * Defaults used until the first onSizeChanged, and the size onDraw builds the back buffer at.
	 */
	public static int canvasWidth = 320;

	public static int canvasHeight = 480;

	/**
	 * Last touch coordinates, truncated from the MotionEvent's float values.
	 */
	private int pX;

	private int pY;
	
    /**
     * Position of the last drag reported to the midlet; -100 marks that no touch is active, and
     * release resets it to that value.
     */
    private int pointerXold = -100;
    
    private int pointerYold = -100;

	/**
	 * Creates a new MidletView
	 * 
	 * @param $context
	 *            the Context for this view
	 */
	public MidletView( Context $context )
	{
		super( $context );
		setFocusable( true );
		setFocusableInTouchMode( true );
		graphics = new Graphics();
		appContext = $context;		
	}

	/**
	 * Rebuilds the back buffer only when it is missing or its recorded size differs from the
	 * canvas size; a 320x480 buffer is replaced by a new 480x800 image after the canvas becomes
	 * 480x800.
	 */
	@Override
	protected void onDraw( Canvas $canvas )
	{
		super.onDraw( $canvas );

		if ( backBuffer != null )
		{
			if ( backBufferW != canvasWidth || backBufferH != canvasHeight )
			{
				backBuffer = null;
				backBuffer = Image.createImage( canvasWidth, canvasHeight );
				backBufferW = canvasWidth;
				backBufferH = canvasHeight;
				backBufferGrphics = backBuffer.getGraphics();
			}
		}
		else
		{
			backBuffer = Image.createImage( canvasWidth, canvasHeight );
			backBufferW = canvasWidth;
			backBufferH = canvasHeight;
			backBufferGrphics = backBuffer.getGraphics();
		}
		// graphics is shared across draws, so it must be pointed at this draw's canvas before the
		// midlet paints.
		graphics.setCanvas( $canvas );
		midlet.paint( graphics );

	}

	@Override
	protected void onSizeChanged( int w, int h, int oldw, int oldh )
	{
		super.onSizeChanged( w, h, oldw, oldh );

		// The size is stored before the midlet is told, so the next onDraw rebuilds the back
		// buffer at the new size.
		canvasWidth = w;
		canvasHeight = h;
		midlet.sizeChanged( w, h );
	}

	// Android key codes are mapped to MIDlet key codes: 8 fire, 1 up, 6 down,
	// 2 left, 5 right, 1048560/1048561 soft keys, 1048570 back, 1048571 menu
	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event )
	{

		// true marks the key as consumed; only unmapped keys take their return value from the
		// default View handling.
		boolean result = true;

		// Find out what key has been pressed and register it
		if ( keyCode == KeyEvent.KEYCODE_DPAD_CENTER )
		{
			midlet.keyPressed( 8 );
		}
		else if ( keyCode == KeyEvent.KEYCODE_DPAD_UP )
		{
			midlet.keyPressed( 1 );
		}
		else if ( keyCode == KeyEvent.KEYCODE_DPAD_DOWN )
		{
			midlet.keyPressed( 6 );
		}
		else if ( keyCode == KeyEvent.KEYCODE_DPAD_LEFT )
		{
			midlet.keyPressed( 2 );
		}
		else if ( keyCode == KeyEvent.KEYCODE_DPAD_RIGHT )
		{
			midlet.keyPressed( 5 );
		}

		else if ( keyCode == KeyEvent.KEYCODE_SOFT_LEFT )
		{
			midlet.keyPressed( 1048560 );
		}
		else if ( keyCode == KeyEvent.KEYCODE_SOFT_RIGHT )
		{
			midlet.keyPressed( 1048561 );
		}

		else if ( keyCode == KeyEvent.KEYCODE_1 )
		{
			// The 1 and 0 keys double as the left and right soft keys.
			midlet.keyPressed( 1048560 );
		}
		else if ( keyCode == KeyEvent.KEYCODE_0 )
		{
			midlet.keyPressed( 1048561 );
		}

		else if ( keyCode == KeyEvent.KEYCODE_Q )
		{
			// Q, A, O and P give the same codes as the d-pad directions up, down, left and right.
			midlet.keyPressed( 1 );
		}
		else if ( keyCode == KeyEvent.KEYCODE_A )
		{
			midlet.keyPressed( 6 );
		}
		else if ( keyCode == KeyEvent.KEYCODE_O )
		{
			midlet.keyPressed( 2 );
		}
		else if ( keyCode == KeyEvent.KEYCODE_P )
		{
			midlet.keyPressed( 5 );
		}
		else if ( keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_SPACE )
		{
			midlet.keyPressed( 8 );
		}

		else if ( keyCode == KeyEvent.KEYCODE_BACK )
		{
			midlet.keyPressed( 1048570 );
		}
		
		else if ( keyCode == KeyEvent.KEYCODE_MENU )
		{
			midlet.keyPressed( 1048571 );
		}
		else
		{
			result = super.onKeyDown( keyCode, event );
		}

		return result;
	}

	/**
	 * Uses the same mapping as onKeyDown, so each key is released with the code it was pressed
	 * with; a change to one mapping must be made in both.
	 */
	@Override
	public boolean onKeyUp( int keyCode, KeyEvent event )
	{
		boolean result = true;
		// Find out what key has been released and register it
		if ( keyCode == KeyEvent.KEYCODE_DPAD_CENTER )
		{
			midlet.keyReleased( 8 );
		}
		else if ( keyCode == KeyEvent.KEYCODE_DPAD_UP )
		{
			midlet.keyReleased( 1 );
		}
		else if ( keyCode == KeyEvent.KEYCODE_DPAD_DOWN )
		{
			midlet.keyReleased( 6 );
		}
		else if ( keyCode == KeyEvent.KEYCODE_DPAD_LEFT )
		{
			midlet.keyReleased( 2 );
		}
		else if ( keyCode == KeyEvent.KEYCODE_DPAD_RIGHT )
		{
			midlet.keyReleased( 5 );
		}

		else if ( keyCode == KeyEvent.KEYCODE_SOFT_LEFT )
		{
			midlet.keyReleased( 1048560 );
		}
		else if ( keyCode == KeyEvent.KEYCODE_SOFT_RIGHT )
		{
			midlet.keyReleased( 1048561 );
		}

		else if ( keyCode == KeyEvent.KEYCODE_1 )
		{
			midlet.keyReleased( 1048560 );
		}
		else if ( keyCode == KeyEvent.KEYCODE_0 )
		{
			midlet.keyReleased( 1048561 );
		}

		else if ( keyCode == KeyEvent.KEYCODE_Q )
		{
			midlet.keyReleased( 1 );
		}
		else if ( keyCode == KeyEvent.KEYCODE_A )
		{
			midlet.keyReleased( 6 );
		}
		else if ( keyCode == KeyEvent.KEYCODE_O )
		{
			midlet.keyReleased( 2 );
		}
		else if ( keyCode == KeyEvent.KEYCODE_P )
		{
			midlet.keyReleased( 5 );
		}
		else if ( keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_SPACE )
		{
			midlet.keyReleased( 8 );
		}

		else if ( keyCode == KeyEvent.KEYCODE_BACK )
		{
			midlet.keyReleased( 1048570 );
		}
		else if ( keyCode == KeyEvent.KEYCODE_MENU )
		{
			midlet.keyReleased( 1048571 );
		}
		else
		{
			result = super.onKeyUp( keyCode, event );
		}

		return result;
	}

	/**
	 * Trackball motion is not translated for the midlet and only gets default handling.
	 */
	@Override
	public boolean onTrackballEvent( MotionEvent event )
	{
		return super.onTrackballEvent( event );
	}

	@Override
	public boolean onTouchEvent( MotionEvent event )
	{
		switch ( event.getAction() )
		{
			case MotionEvent.ACTION_DOWN:
				pX = (int) event.getX();
				pY = (int) event.getY();
				midlet.pointerPressed( pX, pY );

                // Starting the drag reference at the press point means the first move is reported
                // only once it leaves a 3-pixel margin around it.
                pointerXold = pX;
                pointerYold = pY;
				
				return true;
			case MotionEvent.ACTION_UP:
				pX = (int) event.getX();
				pY = (int) event.getY();
				midlet.pointerReleased( pX, pY );

                pointerYold = -100;
                pointerXold = -100;
				return true;
			case MotionEvent.ACTION_MOVE:

				pX = (int) event.getX();
				pY = (int) event.getY();
				
				// Only report drags that moved more than a few pixels
				if ( Math.abs( pX - pointerXold ) > 3 || Math.abs( pY - pointerYold ) > 3 )
				{
					// The distance is measured from the last reported point, not the last event:
					// after a press at (50,50), a move to (52,51) is dropped, while a move to
					// (54,50) is sent and becomes the new reference.
					midlet.pointerDragged( pX, pY );
					pointerXold = pX;
					pointerYold = pY;

				}
				return true;
			default:
				// Other actions, such as cancel, are not consumed and never reach the midlet.
				return false;
		}
	}

	@Override
	public void onAccuracyChanged(int sensor, int accuracy) {
		
		
	}

	@Override
	public void onSensorChanged(int sensor, float[] values) {
		// Holds this view's monitor while forwarding, so sensor updates are serialized with any
		// other code that synchronizes on the view.
		synchronized( this )
		{
			midlet.onSensorChanged( sensor, values );
		}
	}
}
