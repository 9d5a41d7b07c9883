/*
 * Keeps one shared list of sprite effects: stars, bursts, explosions, flying score digits, coins,
 * and a looping kernel animation. Each instance holds a position, a type and a frame counter iAni.
 * Callers add effects with addEffect or setEffectGunRemove, then on each tick call processAll to
 * step frames and drop finished effects, and drawAll to paint what remains. A negative iAni is a
 * start delay: the effect is stepped but not drawn until the counter reaches zero. Score digits
 * are drawn from point glyphs that preInitEffects loads once, so it must run before any score
 * effect is drawn.
 */
package com.dorredex.zumzum.idreamsky;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

class GameEffect
{
	/**
	 * process sets a finished effect to TYPE_NONE just before returning true.
	 */
	static final int TYPE_NONE=0;
	static final int TYPE_ROAD_STAR=1;
	/**
	 * TYPE_BALL_STAR_0..7 must stay consecutive, because draw and process subtract
	 * TYPE_BALL_STAR_0 to pick the row of GamePlay.imgBallStar.
	 */
	static final int TYPE_BALL_STAR_0=2;
	static final int TYPE_BALL_STAR_1=3;
	static final int TYPE_BALL_STAR_2=4;
	static final int TYPE_BALL_STAR_3=5;
	static final int TYPE_BALL_STAR_4=6;
	static final int TYPE_BALL_STAR_5=7;
	static final int TYPE_BALL_STAR_6=8;
	static final int TYPE_BALL_STAR_7=9;
	static final int TYPE_SCORE_NOW=10;
	static final int TYPE_SCORE_NOW_MINUS=11;
	static final int TYPE_BALL_BOOM=12;
	static final int TYPE_HOLE_IN=13;
	static final int TYPE_HOLE_OUT=14;
	static final int TYPE_BOMB_EXPL=15;
	static final int TYPE_EXPLOSION=16;
	static final int TYPE_COINS=17;
	static final int TYPE_KERNEL=18;

	// FIELDS
	int iX;
	int iY;
	int iType; // at 0 - no effect
	/**
	 * Frame index for most types, rotation angle 0..359 for TYPE_KERNEL; negative values delay the
	 * start.
	 */
	int iAni;
	/**
	 * Glyph indices into effectNumberData, one per character of the score string; null unless a
	 * string was given.
	 */
	int iParam[];

	
	/**
	 * Gates only the String overload of addEffect; the int overload, and so setEffectGunRemove and
	 * bomb explosions, add effects regardless.
	 */
	static boolean isSuperEffects = true;
	static Vector gameEffect = new Vector();

	/**
	 * Twelve glyphs, indexed as the constructor maps characters: 0-9 for digits, 10 for 'x', 11
	 * for '-'; each glyph is a list of (x, y) point offsets.
	 */
	private static int[][][] effectNumberData;
	/**
	 * Spacing between score characters; rescaled by the screen factor once, inside preInitEffects.
	 */
	private static int iNumberWidth=X.intToFP(300);


	/**
	 * One ball-boom at (x, y) plus five random ball stars, scattered around it by X.getRnd offsets
	 * from a square one gun-image height wide, and each given a random negative iAni so they
	 * appear at staggered times.
	 */
	static void setEffectGunRemove(int x ,int y)
	{
		int w=GamePlay.imgGunD.getHeight();
		int h2=w>>1;
		addEffect(GameEffect.TYPE_BALL_BOOM,x,y,0);
		
		for(int i=0;i<5;i++)
			addEffect(GameEffect.TYPE_BALL_STAR_0 + X.getRnd(7),
					x+X.getRnd(w)-h2,
					y+X.getRnd(w)-h2,
					-X.getRnd(5));
	}

	static void preInitEffects()
	{
		// The null check makes loading and rescaling of iNumberWidth happen only once.
		if(effectNumberData==null)
		{
			// z is the screen width relative to 2000, used to scale both glyph points and
			// character spacing.
			int z=X.div(X.intToFP(ScreenCanvas.width), X.intToFP(2000));
			
			iNumberWidth=X.mul(iNumberWidth, z);
			
			DataInputStream dis;
			ByteArrayInputStream bais;
		
			bais = new ByteArrayInputStream(X.getFileFromPack("dataBin.pack", "effects"));
			dis = new DataInputStream(bais);

			if (dis != null)
			{
				try
				{
					effectNumberData = new int[12][][];

					int n,x,y,l;
		
					for(int i=0;i<effectNumberData.length;i++)
					{
						// Per glyph: a point-count byte, one byte that is ignored, then a byte
						// pair per point. Each byte has 25 subtracted and is multiplied by 10
						// before scaling by z; a byte of 35 gives 10, then 100 before scaling.
						l=dis.read();
						effectNumberData[i] = new int[l][2];
						// SKIP
						l=dis.read();
						
						for (n = 0; n <effectNumberData[i].length; n++)
						{
							x=dis.read()-25;
							y=dis.read()-25;
							
							effectNumberData[i][n][0] = X.mul(X.intToFP(x)*10, z);
							effectNumberData[i][n][1] = X.mul(X.intToFP(y)*10, z);
						}
					}
				}
				catch (Exception e)
				{
					
				}
				finally
				{
					// Both streams are closed whether reading finished or threw.
					try
					{
						dis.close();
						dis = null;
						bais.close();
						bais= null;
					}catch(Exception e){}
				
				}
			}	
			
		}

	}
	
	/**
	 * Most types become one effect. TYPE_BOMB_EXPL instead spawns rings of TYPE_EXPLOSION: radii
	 * 0, r, 2r, up to 5r with r = GameItem.radiusSphere, twelve points 30 degrees apart per ring.
	 * Each ring gets a delay one frame longer than the last, so the blast spreads outward; with r
	 * = 10 that is 72 effects with iAni 0 down to -5.
	 */
	static void addEffect(int iType,int iX, int iY, int iAni )
	{
		if (iType != GameEffect.TYPE_BOMB_EXPL)
			gameEffect.addElement(new GameEffect(iType, iX, iY, null,iAni));
		else
		{
			int h = GameItem.radiusSphere * 6;
			int n = 0;
			for(int i=0;i<h;i+=GameItem.radiusSphere)
			{
			for(int a=0;a<360;a+=30)
				gameEffect.addElement(new GameEffect(GameEffect.TYPE_EXPLOSION, iX+X.toInt(X.sinA(a)*i), iY+X.toInt(X.cosA(a)*i),null, n));
				n--;	
			}
		}
	}
	
	/**
	 * Used for score effects; sParam is parsed into iParam by the constructor.
	 */
	static void addEffect(int iType, int iX, int iY, String sParam,int iAni)
	{
		if(isSuperEffects)
			gameEffect.addElement(new GameEffect(iType, iX, iY,sParam,iAni));	
	}
	
	
	static void drawAll(Graphics g)
	{
		for(int i=0;i<gameEffect.size();i++)
			((GameEffect)gameEffect.elementAt(i)).draw(g);
	}

	static int kernelSpeedAdd=0;
	/**
	 * Steps every effect once. Returns true while any effect other than TYPE_KERNEL is still live,
	 * since kernels never finish and would otherwise keep the result true.
	 */
	static boolean processAll()
	{
		int iEffectSize=0;
		for(int i=0;i<gameEffect.size();i++)
		{
		
			if(((GameEffect)gameEffect.elementAt(i)).process() )
			{
				// Stepping i back keeps the element shifted into slot i from being skipped.
				gameEffect.removeElementAt(i);
				i--;
			}
			else
				if(((GameEffect)gameEffect.elementAt(i)).iType != TYPE_KERNEL)
			iEffectSize++;
		}
		return iEffectSize > 0;
	}

	// CONSTRUCTOR
	private GameEffect(int iType,int iX, int iY, String sParam,int iAni)
	{
		this.iType = iType;
		this.iX = iX;
		this.iY = iY;
		this.iAni = iAni;
		 
		// Maps "x12" to {10, 1, 2}; any other character leaves its slot at 0 and so draws glyph 0.
		if(sParam != null )
		{
			iParam = new int[sParam.length()];
			
			for(int i=0;i<sParam.length();i++)
			{
				char c=sParam.charAt(i);
				if(c>='0' && c<='9')
					iParam[i] = c-'0';
				else
					if(c=='x')
						iParam[i] = 10;
					else
						if(c=='-')
							iParam[i] = 11;
			}
		}
		
	}
	
	
	void draw(Graphics g)
	{
		switch( iType )
		{
			case TYPE_ROAD_STAR:
				// Effects with a negative iAni are still waiting, so nothing is drawn.
				if(iAni>=0)
					g.drawImage(GamePlay.imgRoadStar[iAni],iX, iY,  3);
				break;
			case TYPE_BALL_STAR_0:
			case TYPE_BALL_STAR_1:
			case TYPE_BALL_STAR_2:
			case TYPE_BALL_STAR_3:
			case TYPE_BALL_STAR_4:
			case TYPE_BALL_STAR_5:
			case TYPE_BALL_STAR_6:
			case TYPE_BALL_STAR_7:
				
				if(iAni>=0)
					g.drawImage(GamePlay.imgBallStar[iType-TYPE_BALL_STAR_0][iAni],iX, iY,  3);
				break;

				case TYPE_BALL_BOOM:				
					if(iAni>=0)
						g.drawImage(GamePlay.imgBallBoom[iAni],iX, iY,  3);
				break;

				case TYPE_EXPLOSION:				
					if(iAni>=0)
						g.drawImage(GamePlay.imgExplosion[iAni],iX, iY,  3);
				break;

				
				case TYPE_SCORE_NOW:
				case TYPE_SCORE_NOW_MINUS:
									
					int k;
					int add;

					// With L = imgRoadStar.length, add rises with iAni for the first 2L frames,
					// then falls as 4L - iAni - 1. With L = 8, add goes 0..15, then 14, 12 ... 0,
					// because process steps iAni by two in the second phase.
					if(iAni >= (GamePlay.imgRoadStar.length<<1))
						add = (GamePlay.imgRoadStar.length<<2) - iAni - 1;
					else
						add = iAni;

					
					k = X.intToFP(GamePlay.imgRoadStar.length);
					// k grows with (L/2 + add) against L, so the digits swell and then shrink
					// while flying off.
					k=X.mul(X.div(X.intToFP((GamePlay.imgRoadStar.length>>1)+add), k), X.div(1, 2));


					
					int ii, n ,x,y;
					int w;

					w = X.toInt(X.mul(iNumberWidth, k));
					// Starts the first character half of (count - 1) widths left of iX, centring
					// the string; three characters with w = 20 start at iX - 20.
					ii = iX - (w*iParam.length - w >> 1);
					for(int i=0;i<iParam.length;i++,ii+=w)
					{
						for (n = 0; n <effectNumberData[iParam[i]].length; n++)
						{
							x=ii+ X.toInt(X.mul(effectNumberData[iParam[i]][n][0],k));
							y=iY+ X.toInt(X.mul(effectNumberData[iParam[i]][n][1],k));

						
							
							// Each glyph point is a small sprite whose frame advances once every
							// four ticks; frames past the sprite array are skipped.
							int ani=iAni>>2;
							if(iAni>=0 && ani>=0 && ani<GamePlay.imgRoadStar.length && iType == TYPE_SCORE_NOW)
								g.drawImage(GamePlay.imgRoadStar[ani], x, y , 3);
								if(iAni>=0 && ani>=0 && ani<GamePlay.imgBallStar[1].length && iType == TYPE_SCORE_NOW_MINUS)
									g.drawImage(GamePlay.imgBallStar[1][ani], x, y , 3);
							
						}
					}
					

				break;

				// Four phases over iAni, with N new-coin and C coin frames: [0,N) new coin,
				// [N,N+C) coin, [N+C,N+2C) coin again, [N+2C,2N+2C) new coin again; process moves
				// the coin during the last two.
				case TYPE_COINS:
					if(iAni>=0 && iAni<GamePlay.imgNewCoin.length)
						g.drawImage(GamePlay.imgNewCoin[iAni],iX, iY,  3);
					
					if(iAni>=GamePlay.imgNewCoin.length && iAni<GamePlay.imgNewCoin.length+GamePlay.imgCoin.length)
						g.drawImage(GamePlay.imgCoin[iAni-GamePlay.imgNewCoin.length],iX, iY,  3);
				
							
					if(iAni>=GamePlay.imgNewCoin.length+GamePlay.imgCoin.length &&
							iAni<GamePlay.imgNewCoin.length+(GamePlay.imgCoin.length<<1))
						g.drawImage(GamePlay.imgCoin[iAni-GamePlay.imgNewCoin.length-GamePlay.imgCoin.length],iX, iY,  3);

					
					if(iAni>=GamePlay.imgNewCoin.length+(GamePlay.imgCoin.length<<1) &&
							iAni<(GamePlay.imgNewCoin.length<<1)+(GamePlay.imgCoin.length<<1))
						g.drawImage(GamePlay.imgNewCoin[iAni-(GamePlay.imgNewCoin.length+(GamePlay.imgCoin.length<<1))],iX, iY,  3);
					break;
				
				case TYPE_KERNEL:
					// Draws three groups of three sprites each, 120 degrees apart, at angles
					// iAni+330, iAni+345 and iAni. The trailing groups are drawn first so the main
					// group lands on top.
					if(iAni>=0 && iAni<360)
					{
						int kAng,kX,kY,kImgN;
						
						// 0 AREA
						kAng=330+iAni;
						if(kAng>=360)	kAng-=360;
						
						// The first sprite of each group uses a wider x than y term; the other two
						// mix sin and cos differently.
						kX=X.toInt(X.sinA(kAng)*(GameItem.radiusSphere*3))>>1;
						kY=X.toInt(X.cosA(kAng)*(GameItem.radiusSphere*3))>>2;
						
						kImgN=5;
						g.drawImage(GamePlay.imgKernel[kImgN],iX+kX, iY+kY,  3);
						
						
						kAng+=120;
						if(kAng>=360)	kAng-=360;

						kX=X.toInt((X.sinA(kAng)+((X.sinA(kAng))<<1))*(GameItem.radiusSphere))>>1;
						kY=X.toInt((X.cosA(kAng)+((X.sinA(kAng))<<1))*(GameItem.radiusSphere))>>1;
						
						kImgN=5;
						g.drawImage(GamePlay.imgKernel[kImgN],iX+kX, iY+kY,  3);
						
						kAng+=120;
						if(kAng>=360)	kAng-=360;

						kX=X.toInt((-X.sinA(kAng)-((X.sinA(kAng))<<1))*(GameItem.radiusSphere))>>1;
						kY=X.toInt((X.cosA(kAng)+((X.sinA(kAng))<<1))*(GameItem.radiusSphere))>>1;
						
						kImgN=5;
						g.drawImage(GamePlay.imgKernel[kImgN],iX+kX, iY+kY,  3);

						// +15 AREA
						kAng=345+iAni;
						if(kAng>=360)	kAng-=360;
						
						kX=X.toInt(X.sinA(kAng)*(GameItem.radiusSphere*3))>>1;
						kY=X.toInt(X.cosA(kAng)*(GameItem.radiusSphere*3))>>2;
						// The sprite image is picked by the quarter of the circle the angle falls
						// in.
						if((kAng>60 && kAng<120) || (kAng>240 && kAng<300))
							kImgN=4;
						else
							if(kAng>90 && kAng<270)
								kImgN=3;
							else
								kImgN=5;
						g.drawImage(GamePlay.imgKernel[kImgN],iX+kX, iY+kY,  3);
						
						
						kAng+=120;
						if(kAng>=360)	kAng-=360;

						kX=X.toInt((X.sinA(kAng)+((X.sinA(kAng))<<1))*(GameItem.radiusSphere))>>1;
						kY=X.toInt((X.cosA(kAng)+((X.sinA(kAng))<<1))*(GameItem.radiusSphere))>>1;
						
						if((kAng>60 && kAng<120) || (kAng>240 && kAng<300))
							kImgN=4;
						else
							if(kAng>90 && kAng<270)
								kImgN=3;
							else
								kImgN=5;
						g.drawImage(GamePlay.imgKernel[kImgN],iX+kX, iY+kY,  3);
						
						kAng+=120;
						if(kAng>=360)	kAng-=360;

						kX=X.toInt((-X.sinA(kAng)-((X.sinA(kAng))<<1))*(GameItem.radiusSphere))>>1;
						kY=X.toInt((X.cosA(kAng)+((X.sinA(kAng))<<1))*(GameItem.radiusSphere))>>1;
						
						if((kAng>60 && kAng<120) || (kAng>240 &&kAng<300))
							kImgN=4;
						else
							if(kAng>90 && kAng<270)
								kImgN=3;
							else
								kImgN=5;
						g.drawImage(GamePlay.imgKernel[kImgN],iX+kX, iY+kY,  3);

						// MAIN STEP INSIDE
						kAng=iAni;
						if(kAng>=360)	kAng-=360;
						
						kX=X.toInt(X.sinA(kAng)*(GameItem.radiusSphere*3))>>1;
						kY=X.toInt(X.cosA(kAng)*(GameItem.radiusSphere*3))>>2;
						if((kAng>60 && kAng<120) ||	(kAng>240 && kAng<300))
							kImgN=1;
						else
							if(kAng>90 && kAng<270)	
								kImgN=0;
							else
								kImgN = 2;
						g.drawImage(GamePlay.imgKernel[kImgN],iX+kX, iY+kY,  3);
						
						
						kAng+=120;
						if(kAng>=360)	kAng-=360;

						kX=X.toInt((X.sinA(kAng)+((X.sinA(kAng))<<1))*(GameItem.radiusSphere))>>1;
						kY=X.toInt((X.cosA(kAng)+((X.sinA(kAng))<<1))*(GameItem.radiusSphere))>>1;
						
						if((kAng>60 && kAng<120) || (kAng>240 && kAng<300))
							kImgN=1;
						else
							if(kAng>90 && kAng<270)
								kImgN=0;
							else
								kImgN=2;
						g.drawImage(GamePlay.imgKernel[kImgN],iX+kX, iY+kY,  3);
						
						kAng+=120;
						if(kAng>=360)	kAng-=360;

						kX=X.toInt((-X.sinA(kAng)-((X.sinA(kAng))<<1))*(GameItem.radiusSphere))>>1;
						kY=X.toInt((X.cosA(kAng)+((X.sinA(kAng))<<1))*(GameItem.radiusSphere))>>1;
						
						if((kAng>60 && kAng<120) || (kAng>240 && kAng<300))
							kImgN=1;
						else
							if(kAng>90 && kAng<270)
								kImgN=0;
							else
								kImgN=2;
						
						g.drawImage(GamePlay.imgKernel[kImgN],iX+kX, iY+kY,  3);

					}
					break;
									
		}
	
	}
	
	// RETURN: true - effect finished and can be removed
	boolean process()
	{
		switch(iType)
		{
			case TYPE_ROAD_STAR:
				
				// Finishes after the last frame has been shown; the == check lets delayed effects
				// count up from negative values.
				if(++iAni==GamePlay.imgRoadStar.length)
				{
					iType = TYPE_NONE;
					iAni= 0;
					return true;
				}
				break;
				
			case TYPE_BALL_STAR_0:
			case TYPE_BALL_STAR_1:
			case TYPE_BALL_STAR_2:
			case TYPE_BALL_STAR_3:
			case TYPE_BALL_STAR_4:
			case TYPE_BALL_STAR_5:
			case TYPE_BALL_STAR_6:
			case TYPE_BALL_STAR_7:
				
				if(++iAni==GamePlay.imgBallStar[iType-TYPE_BALL_STAR_0].length)
				{
					iType = TYPE_NONE;
					iAni= 0;
					return true;
				}
				break;
			case TYPE_SCORE_NOW:
			case TYPE_SCORE_NOW_MINUS:
					
				// After 2L frames the counter advances twice per tick and the digits move; the
				// effect ends at 4L.
				if(++iAni>=(GamePlay.imgRoadStar.length<<1) )
				{
					if(++iAni>=(GamePlay.imgRoadStar.length<<2))
					{
						iType = TYPE_NONE;
						iAni= 0;
						return true;
					}
					// digits fly towards the top right corner
					iX+=ScreenCanvas.width-iX>>2;
					// Each tick covers a quarter of the remaining distance: iX = 100 on a 240-wide
					// screen moves by 35.
					iY+=-iY>>2;
				}
				break;

			case TYPE_COINS:
				if(++iAni>=(GamePlay.imgNewCoin.length<<1)+(GamePlay.imgCoin.length<<1))
				{
					iType = TYPE_NONE;
					iAni= 0;
					// Finished coins add (1 << difficulty) * 10 to the score; difficulty 2 adds
					// 40.
					GamePlay.iCurrentScore+=(1<<Game.iGameParamDifficulty)*10;
					return true;
				}
				else
					if(iAni>=GamePlay.imgNewCoin.length+GamePlay.imgCoin.length &&
					iAni<(GamePlay.imgNewCoin.length<<1)+(GamePlay.imgCoin.length<<1))
					{
						// Coins glide an eighth of the remaining distance per tick.
						iX+=ScreenCanvas.width-iX>>3;
						iY+=-iY>>3;
					}
				break;
					
			case TYPE_BALL_BOOM:
				
				if(++iAni==GamePlay.imgBallBoom.length)
				{
					iType = TYPE_NONE;
					iAni= 0;
					return true;
				}
				break;
				
			case TYPE_EXPLOSION:
				if(++iAni==GamePlay.imgExplosion.length)
				{
					iType = TYPE_NONE;
					iAni= 0;
					return true;
				}
				break;
			
			case TYPE_KERNEL:
				// Kernel effects spin forever at 5 plus kernelSpeedAdd degrees per tick, wrapped
				// below 360, and are never removed here.
				if((iAni+=kernelSpeedAdd+5)>=360)
					iAni-=360;
				break;
				
			
		}
		
		// Types with no case above are never stepped and stay in the list.
		return false;

	}
	
	
}
