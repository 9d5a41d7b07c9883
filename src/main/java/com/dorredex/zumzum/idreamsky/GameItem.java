/*
 * Runs one level of a ball-chain shooter: each GameItem is a link of a chain that rolls along
 * GamePlay.aTrackPoint, and the static part of the class holds the level state. gameItems keeps
 * the scarab at index 0 and spheres in order of rising itemPos, so the last element leads the
 * chain. processAll is the per-frame entry: it sets the chain's speed, moves the chain with
 * moveToForward or moveToBackward, then calls gunProcess and processCoin, and finally checks for a
 * win or a loss. gunProcess reads input and runs the shot through fly, insert, match and reload
 * states. drawAll and gunDraw render from the same static fields, so initItems and gunInit must
 * run before the first processAll.
 */
package com.dorredex.zumzum.idreamsky;

import java.util.Vector;

class GameItem {
					
	/**
	 * Item kinds; initItems puts the only TYPE_SCARAB at index 0, and draw, moveToForward and
	 * moveToBackward branch on this value.
	 */
	static final int
		TYPE_SCARAB=0,
		TYPE_SPHERE=1;
	/**
	 * Bonus ids carried in itemBonus, also used as the first index of GamePlay.imgBonus.
	 * verifyBonus applies them, and drawAll maps queued special balls 7..10 back to COLOR, FIRE,
	 * BOMB and CLEAR to pick their icons.
	 */
	private static final int
		BONUS_BACK=0,
		BONUS_COLOR=1,
		BONUS_FIRE=2,
		BONUS_PAUSE=3,
		BONUS_TARGET=4,
		BONUS_BOMB=5,
		BONUS_CLEAR=6;
	/**
	 * Edge the gun sits on: U at the top firing down, D at the bottom firing up, L at the left
	 * firing right, R at the right firing left. gunDraw and the fire code both follow this
	 * mapping.
	 */
	static final int
		TYPE_GUN_U=0,
		TYPE_GUN_D=1,
		TYPE_GUN_L=2,
		TYPE_GUN_R=3;
	/**
	 * Shot and coin state codes. REVERIFY differs from VERIFY only in that its matching pass
	 * cannot remove balls directly and falls through to MERGE or RELOAD. The coin states form the
	 * cycle driven by processCoin.
	 */
	private static final int
		BULLET_STATE_NONE=0,
		BULLET_STATE_FLY=1,
		BULLET_STATE_INSERT=2,
		BULLET_STATE_RELOAD=3,
		BULLET_STATE_VERIFY=4,
		BULLET_STATE_REVERIFY=44,
		BULLET_STATE_MERGE=5,
		BULLET_STATE_BOOM=6,
		BULLET_STATE_BOOM_PROC=7,
		COIN_STATE_NONE=-1,
		COIN_STATE_WAIT=0,
		COIN_STATE_NEW=1,
		COIN_STATE_DRAW=2,
		COIN_STATE_CLEAR=3;
		
	/**
	 * Spacing units counted in track-point indices: linked neighbours are kept at least
	 * radius+radiusSphere apart (10 between two spheres, 13 after the scarab). The same values,
	 * converted with X.intToFP, serve as hit distances.
	 */
	static int 
		radiusScarab=8,
		radiusSphere=5;

	/**
	 * The chain. Index 0 is the scarab and indices rise with itemPos, so the last element is the
	 * lead ball whose position decides speed-ups and the loss.
	 */
	static Vector gameItems = new Vector(); 
	/**
	 * Queue of balls waiting to load into the gun. RELOAD takes element 0 and refills it to six,
	 * verifyBonus appends special balls 7..10 and trims it to ten, and drawAll shows the first
	 * five.
	 */
	static Vector bonusItems = new Vector();
	/**
	 * Candidate coin spots, each an int[] whose [0] and [1] are x and y on the X.intToFP scale,
	 * read back through X.toInt.
	 */
	static Vector coinPlace = new Vector();
	
	static int gunType = TYPE_GUN_D;
	/**
	 * Gun offset along its edge, on the X.intToFP scale, clamped in gunProcess to a 1/16 margin at
	 * both ends of gunPosMax.
	 */
	private static int gunPos=0;
	private static int gunPosMax = 100;
	private static int gunStep = 4;
	/**
	 * Colour loaded in the gun; set to -1 when it is fired and refilled from bonusItems in RELOAD.
	 */
	private static int currGunBullet=-1;
	static int maxGunBullet = 4;
	/**
	 * Offset of the loaded ball from the gun sprite's centre, one entry per gun type, filled in
	 * gunInit from the image sizes.
	 */
	private static int[] gdOffsetX = new int[4];
	private static int[] gdOffsetY = new int[4];
	
	/**
	 * Slope thresholds for getItemDir, ascending within each sign, compared against X.div(y, x).
	 */
	private static final int
		fpA15=17559,
		fpA45=65536,
		fpA75=244594,
		fpA105=-244595,
		fpA135=-65536,
		fpA165=-17560;

	private static int fpBulletX=0;
	private static int fpBulletY=0;
	/**
	 * Colour of the ball in flight, or -1. Values 0..6 are plain colours; 7 matches any colour in
	 * VERIFY, 8 burns through balls, 9 explodes after insertion and 10 explodes on contact.
	 */
	private static int iBulletVal=-1; 			
	/**
	 * Shot direction code, also the first index of imgFBall and imgBallClear when the ball in
	 * flight is drawn.
	 */
	private static int iBulletDir=0; 
	private static int iBulletState=BULLET_STATE_NONE;
	/**
	 * Vector from the shot to the ball it hit; INSERT adds a quarter of it per frame.
	 */
	private static int fpBulletXS=0; 
	private static int fpBulletYS=0; 
	/**
	 * Target slot of the shot. From verifyBulletCollision it is signed: n+1 means insert after hit
	 * item n and -(n+1) means insert before it. After INSERT it is the plain index of the new
	 * ball, and VERIFY moves it as groups are removed.
	 */
	private static int iBulletToPos=0; 
	private static int iBulletRoadPos=0; 
	/**
	 * Frame countdown: starts at 2 for INSERT (three slide frames, then the insert on the fourth)
	 * and at 10 for BOOM_PROC (the blast lands on the eleventh frame).
	 */
	private static int iBulletStep=0; 
	/**
	 * Balls destroyed by fire and clear shots, shown as one score label when a fireball leaves the
	 * screen.
	 */
	private static int iScoreFireBall=0;
	/**
	 * Set to 1 when MERGE was entered from a left-hand gap, because iBulletToPos was moved one
	 * step left; MERGE adds it back before returning to VERIFY.
	 */
	private static int iMergePos = 0;

	/**
	 * Distance the shot travels per FLY sub-batch; gunInit sets it to the mini-ball image height,
	 * and FLY moves a quarter of it per sub-step.
	 */
	private static int fpBulletStep = X.intToFP(5);
	/**
	 * Hue phase of the aiming line, advanced by 40 per drawTarget call and wrapped at 2880.
	 */
	private static int iTargetAni=0;
	/**
	 * Base colour of the aiming line for each gun colour 0..10, indexed by currGunBullet.
	 */
	private static int[] iTagCol =
			{
				0xffff00,
				0xff0000,
				0x00ff00,
				0x0088ff,
				0xff00ff,
				0xffff55,
				0xaaaa00,
				0xffff44,
				0xffff55,
				0xffff55,
				0xffff55
			};
	private static int iCoinState=COIN_STATE_NONE;
	private static int iCoinPlace=0;
	private static int iCoinTime=0;
	private static int iCoinAnimation=0;
	/**
	 * Run-colour pair read by the three-argument constructor: while lastCountColor is non-zero new
	 * spheres take lastInitColor instead of a random colour. initItems rerolls both before each
	 * ball.
	 */
	private static int lastInitColor=0;
	private static int lastCountColor=0;
	/**
	 * Shared animation frame for bonus icons and special balls, advanced once per drawAll and
	 * wrapped at the imgBonus frame count.
	 */
	private static int iBonusAnim=0;
	/**
	 * Track distance still to roll the chain back; processAll reduces it by each backward step and
	 * clears it when the lead ball nears the start.
	 */
	private static int bonusToBackValue=0;
	/**
	 * Aim-line time and pause time left; verifyBonus adds to them and processAll subtracts Z.TICK.
	 */
	private static int bonusTargetValue=0;
	private static int bonusPauseValue=0;
	/**
	 * End-of-level countdown and phase flag. While fLastTime is set, processAll strips the chain
	 * from the front and gunProcess drops any shot.
	 */
	private static int lastTime=0;
	private static boolean fLastTime=false;
	/**
	 * Outcome shown by drawAll: true when the chain emptied, false when the lead ball ran off the
	 * track end.
	 */
	static boolean lastLevelComplite=false;
	
	/**
	 * Speed state: fpStepDefault is the base step recomputed each frame, fpStepLast the step
	 * applied last frame (used to limit acceleration), and fpStepLastMod the fractional remainder
	 * carried between frames.
	 */
	private static int fpStepDefault = X.intToFP(1),
			           fpStepLast = 0,
			           fpStepLastMod = 0;
	
	/**
	 * Index into GamePlay.aTrackPoint; it may go negative or past the end while the item is off
	 * the track, so every reader checks the range first.
	 */
	int itemPos;
	int itemType;
	/**
	 * Sphere rolling frame stepped by the move methods, or the scarab's facing from getItemDir;
	 * draw uses it as the sprite index.
	 */
	int itemLastDir;
	int itemColor;
	/**
	 * Bonus id from the BONUS_* set, or -1 for none; it is applied through verifyBonus when the
	 * ball is destroyed.
	 */
	int itemBonus;

	/**
	 * Arms the gun for a level or after a change: it tops up the queue, sets RELOAD so the next
	 * gunProcess loads a ball, and sizes the travel range from the screen. With reInitPosition the
	 * timed bonuses are cleared and the gun is recentred; without it the gun keeps its place.
	 */
	static void gunInit(int type, int bulletMax, boolean reInitPosition)
	{
		if(reInitPosition)
		{
			bonusToBackValue=0;
			bonusTargetValue=0;
			bonusPauseValue=0;
		}
		lastTime = 0;
		fLastTime = false;

		// Tops the queue up to six entries.
		while(bonusItems.size()<6)
		{
			GameItem bonItem = new GameItem(0, TYPE_SPHERE);
			bonItem.itemColor = -1;
			for(int iTryes=0;(bonItem.itemColor<0)&&(bonItem.itemColor>=7)&&iTryes<10;iTryes++)
			{
				int tmpElementNum = X.getRnd(gameItems.size()-1)+1; //1 or not see scarab
				bonItem.itemColor = ((GameItem)gameItems.elementAt(tmpElementNum)).itemColor;
				
				if((iTryes==9)&&(bonItem.itemColor<0)&&(bonItem.itemColor>=7))
				{
					bonItem.itemColor = X.getRnd(maxGunBullet); 
				}
			}
			bonusItems.addElement(bonItem);
		}
		
		// Entries of 7 and above are special balls earned from bonuses and keep their value
		// through this pass.
		for(int i=0;i<bonusItems.size();i++)
		{
			GameItem bonItem = (GameItem)bonusItems.elementAt(i);
			if(bonItem.itemColor>=7)
				continue;
			bonItem.itemColor = -1;
			for(int iTryes=0;(bonItem.itemColor<0)&&(bonItem.itemColor>=7)&&iTryes<10;iTryes++)
			{
				int tmpElementNum = X.getRnd(gameItems.size()-1)+1; //1 or not see scarab
				bonItem.itemColor = ((GameItem)gameItems.elementAt(tmpElementNum)).itemColor;
				
				if((iTryes==9)&&(bonItem.itemColor<0)&&(bonItem.itemColor>=7))
				{
					bonItem.itemColor = X.getRnd(maxGunBullet); 
				}
			}
		}
		
		iBulletState=BULLET_STATE_RELOAD;
		iBulletVal=-1;

		gunType=type;
		ScreenCanvas.iGunDir = type;
		maxGunBullet=bulletMax;

		// Shot speed is tied to the mini-ball sprite, so larger artwork gives faster shots.
		fpBulletStep = X.intToFP(GamePlay.imgMiniBall[0].getHeight());
		
		currGunBullet = X.getRnd(maxGunBullet);
		
		gdOffsetX[0] = 0;
		// Centres the loaded ball on the gun's muzzle side: for a top gun 30 pixels tall with a
		// 10-pixel ball this gives -10.
		gdOffsetY[0] = -((GamePlay.imgGunU.getHeight()-GamePlay.imgMiniBall[0].getHeight())>>1);
		gdOffsetX[1] = 0;
		gdOffsetY[1] = (GamePlay.imgGunD.getHeight()-GamePlay.imgMiniBall[0].getHeight())>>1;
		gdOffsetX[2] = -((GamePlay.imgGunL.getWidth()-GamePlay.imgMiniBall[0].getWidth())>>1);
		gdOffsetY[2] = 0;
		gdOffsetX[3] = (GamePlay.imgGunR.getWidth()-GamePlay.imgMiniBall[0].getWidth())>>1;
		gdOffsetY[3] = 0;

		// Horizontal guns travel the full screen width; side guns travel the height between the
		// two bars, so their gunPos is offset by iAddBarHeight when drawn.
		if((type==TYPE_GUN_U)||(type==TYPE_GUN_D))
		{
			gunPosMax=X.intToFP(ScreenCanvas.width);
			if(reInitPosition)
				gunPos = gunPosMax>>1;
		}
		else
		{
			gunPosMax=X.intToFP(ScreenCanvas.height-(GamePlay.iAddBarHeight<<1));
			if(reInitPosition)
				gunPos = gunPosMax>>1;
		}
		// One key step is 1/32 of the shorter screen side, for example 7 on a 240x320 screen.
		gunStep = X.intToFP((ScreenCanvas.width<ScreenCanvas.height?ScreenCanvas.width:ScreenCanvas.height)>>5);
	}

	/**
	 * Applies a bonus carried by a destroyed ball. BACK queues a rollback of an eighth of the
	 * track (100 points on an 800-point track), TARGET adds 15000 to the aim-line timer and PAUSE
	 * adds 3000 to the pause, while COLOR, FIRE, BOMB and CLEAR append special balls 7..10 to the
	 * queue. The return is false for -1 or any unknown id, and then no sound plays.
	 */
	private static boolean verifyBonus(int bonusType)
	{
		boolean isBonus=false;
		switch(bonusType)
		{
		case BONUS_BACK:
			bonusToBackValue += GamePlay.aTrackPoint.length>>3;
			isBonus=true;
			break;
		case BONUS_TARGET:
			bonusTargetValue += 15000;
			isBonus=true;
			break;
		case BONUS_PAUSE:
			bonusPauseValue += 3000;
			isBonus=true;
			break;
		case BONUS_COLOR:
		case BONUS_FIRE:
		case BONUS_BOMB:
		case BONUS_CLEAR:
			GameItem bonItem = new GameItem(0, GameItem.TYPE_SPHERE);
			switch(bonusType)
			{
			case BONUS_COLOR:
				bonItem.itemColor = 7;
				break;
			case BONUS_FIRE:
				bonItem.itemColor = 8;
				break;
			case BONUS_BOMB:
				bonItem.itemColor = 9;
				break;
			case BONUS_CLEAR:
				bonItem.itemColor = 10;
				break;
			}
			bonusItems.addElement(bonItem);
			isBonus=true;
			break;
		}
		if(isBonus)
			Game.sndPlay(Game.SND_BONUS, 1);
		
		// At most one ball is appended per call, so dropping the oldest entry keeps the queue at
		// ten or fewer.
		if(bonusItems.size()>10)
			bonusItems.removeElementAt(0);
		return isBonus;
	}
	
	/**
	 * Returns the index of the last ball in the touching run that starts at currBall, stepping
	 * while consecutive gaps are at most 2*radiusSphere: for positions 0, 10 and 21 starting from
	 * 0 it returns 1.
	 */
	private static int getLastBall(int currBall)
	{
		int iRet=currBall;
		boolean fExit=false;
		while((iRet<gameItems.size()-1)&&!fExit)
		{
			GameItem tItem0 = (GameItem)gameItems.elementAt(iRet);
			GameItem tItem1 = (GameItem)gameItems.elementAt(iRet+1);
			if(Math.abs(tItem0.itemPos-tItem1.itemPos) > (radiusSphere<<1))
				fExit = true;
			else
				iRet++;
		}
		
		return iRet;
	}
	
	/**
	 * Runs one frame of the gun: it reads input to move, flip or fire, then advances the shot's
	 * state machine. One state is handled per call, except VERIFY and REVERIFY, which loop until
	 * they leave those states.
	 */
	static void gunProcess()
	{
		boolean fFireAction = false;
		
		// Under the alternative control scheme, fire shoots straight away; the other keys below
		// request RELOAD, which moves the loaded ball to the back of the queue and loads the next
		// one, so they act as a swap.
		if(GamePlay.isAltControl&&X.KeyFire&&(iBulletState==BULLET_STATE_NONE))
		{
			X.releaseAll();
			X.setWaitForKey(8, 500);
			fFireAction = true;
		}
		else if((GamePlay.isAltControl&&X.KeyPound)||(GamePlay.isAltControl&&X.SoftRight)||(!GamePlay.isAltControl&&X.KeyFire))
		{
			X.releaseAll();
			if(iBulletState==BULLET_STATE_NONE)
				iBulletState=BULLET_STATE_RELOAD;
		}
		else
		{
		// The four edge cases mirror each other: tilt, touch drag and keys move along the edge, a
		// drag or key toward the opposite side flips the gun, and a tap or the key pointing into
		// the field fires.
		switch(gunType)
		{
		case TYPE_GUN_U:
			// up
			if(ScreenCanvas.sensorValueH<0)
				gunPos-=(gunStep<<2) / (ScreenCanvas.sensorValueH + 9);
			if(ScreenCanvas.sensorValueH>0)
				gunPos+=(gunStep<<2) / (9 - ScreenCanvas.sensorValueH);
			
			// A tap on the gun is turned into the key that fires for this edge, so it goes through
			// the same fire test below.
			if(ScreenCanvas.pressedGun)
			{
				X.KeyDown = true;
				ScreenCanvas.pressedGun=false;
			}
			else if(ScreenCanvas.iMoveGunY<-(X.toInt(gunStep)<<1)
					&&(ScreenCanvas.iDraggedState!=1)&&(ScreenCanvas.iDraggedState!=3)
				)
			{
				X.KeyUp = true;
				ScreenCanvas.iDraggedState=3;
				ScreenCanvas.iMoveGunY=0;
			}
			else if((Math.abs(ScreenCanvas.iMoveGunX)>X.toInt(gunStep))&&(ScreenCanvas.iDraggedState!=1)&&(ScreenCanvas.iDraggedState!=3))
			{
				int step = X.toInt(gunStep)+Math.abs(ScreenCanvas.iMoveGunX>>1);
				step = X.intToFP(step);
				if(ScreenCanvas.iMoveGunX<0)
				{
					gunPos -= step;
					ScreenCanvas.iMoveGunX+=X.toInt(step);
				}
				else
				{
					gunPos += step;
					ScreenCanvas.iMoveGunX-=X.toInt(step);
				}
				ScreenCanvas.iDraggedState=1;
			}
			else if(ScreenCanvas.iDraggedState==1)
			{
				gunPos += X.intToFP(ScreenCanvas.iMoveGunX);
				ScreenCanvas.iMoveGunX=0;
				ScreenCanvas.iDraggedState=2;
			}
			if(Math.abs(ScreenCanvas.iMoveGunY)>X.toInt(gunStep))
				ScreenCanvas.iDraggedState=2;
			if(ScreenCanvas.iDraggedState==3)
				ScreenCanvas.iMoveGunX = 0;
			
			ScreenCanvas.iMoveGunY = 0;
			
			if(X.KeyLeft)
			{
				gunPos -= gunStep;
				// A held key (Z.needRepeatKey of 4 or more) doubles the speed.
				if((Z.needRepeatKey>>2)>0)
					gunPos -= gunStep;
			}	
			else if(X.KeyRight)
			{
				gunPos += gunStep;
				if((Z.needRepeatKey>>2)>0)
					gunPos += gunStep;
			}
			else if(X.KeyUp||(GamePlay.isAltControl&&X.KeyDown))
			{
				ScreenCanvas.bFireLocked = true;
				gunType=TYPE_GUN_D;
				ScreenCanvas.iGunDir = TYPE_GUN_D;
				X.releaseAll();
				X.setWaitForKey(1, 500);
				
				GameEffect.setEffectGunRemove(
					X.toInt(gunPos),
					(GamePlay.imgGunD.getHeight()/2)+GamePlay.iAddBarHeight);
			}
			// Clamps to a 1/16 margin: with a 240-pixel range the gun stays between 15 and 225.
			if(gunPos<(gunPosMax>>4))
				gunPos=(gunPosMax>>4);
			if(gunPos>gunPosMax-(gunPosMax>>4))
				gunPos=gunPosMax-(gunPosMax>>4);
			if(!GamePlay.isAltControl&&X.KeyDown&&(iBulletState==BULLET_STATE_NONE)&&!ScreenCanvas.bFireLocked)
			{
				fFireAction = true;
				X.releaseAll();
				X.setWaitForKey(6, 500);
			}
			break;
		case TYPE_GUN_D:
			// down
			if(ScreenCanvas.sensorValueH<0)
				gunPos-=(gunStep<<2) / (ScreenCanvas.sensorValueH + 9);
			if(ScreenCanvas.sensorValueH>0)
				gunPos+=(gunStep<<2) / (9 - ScreenCanvas.sensorValueH);
			
			if(ScreenCanvas.pressedGun)
			{
				X.KeyUp = true;
				ScreenCanvas.pressedGun=false;
			}
			else if(ScreenCanvas.iMoveGunY>X.toInt(gunStep)<<1
					&&(ScreenCanvas.iDraggedState!=1)&&(ScreenCanvas.iDraggedState!=3)
				)
			{
				X.KeyDown = true;
				ScreenCanvas.iDraggedState=3;
				ScreenCanvas.iMoveGunY=0;
			}
			else if((Math.abs(ScreenCanvas.iMoveGunX)>X.toInt(gunStep))&&(ScreenCanvas.iDraggedState!=1)&&(ScreenCanvas.iDraggedState!=3))
			{
				int step = X.toInt(gunStep)+Math.abs(ScreenCanvas.iMoveGunX>>1);
				step = X.intToFP(step);
				if(ScreenCanvas.iMoveGunX<0)
				{
					gunPos -= step;
					ScreenCanvas.iMoveGunX+=X.toInt(step);
				}
				else
				{
					gunPos += step;
					ScreenCanvas.iMoveGunX-=X.toInt(step);
				}
				ScreenCanvas.iDraggedState=1;
			}
			else if(ScreenCanvas.iDraggedState==1)
			{
				gunPos += X.intToFP(ScreenCanvas.iMoveGunX);
				ScreenCanvas.iMoveGunX=0;
				ScreenCanvas.iDraggedState=2;
			}
			if(Math.abs(ScreenCanvas.iMoveGunY)>X.toInt(gunStep))
				ScreenCanvas.iDraggedState=2;
			if(ScreenCanvas.iDraggedState==3)
				ScreenCanvas.iMoveGunX = 0;
			
			ScreenCanvas.iMoveGunY = 0;

			if(X.KeyLeft)
			{
				gunPos -= gunStep;
				if((Z.needRepeatKey>>2)>0)
					gunPos -= gunStep;
			}	
			else if(X.KeyRight)
			{
				gunPos += gunStep;
				if((Z.needRepeatKey>>2)>0)
					gunPos += gunStep;
			}
			else if(X.KeyDown||(GamePlay.isAltControl&&X.KeyUp))
			{
				ScreenCanvas.bFireLocked = true;
				gunType=TYPE_GUN_U;
				ScreenCanvas.iGunDir = TYPE_GUN_U;
				X.releaseAll();

				X.setWaitForKey(6);
				
				GameEffect.setEffectGunRemove(
					X.toInt(gunPos),
					ScreenCanvas.height-(GamePlay.imgGunU.getHeight()/2)-GamePlay.iAddBarHeight);
			}
			if(gunPos<(gunPosMax>>4))
				gunPos=(gunPosMax>>4);
			if(gunPos>gunPosMax-(gunPosMax>>4))
				gunPos=gunPosMax-(gunPosMax>>4);
			if(!GamePlay.isAltControl&&X.KeyUp&&(iBulletState==BULLET_STATE_NONE)&&!ScreenCanvas.bFireLocked)
			{
				fFireAction = true;
				X.releaseAll();
				X.setWaitForKey(1, 500);
			}
			break;
		case TYPE_GUN_L:
			// left
			if(ScreenCanvas.sensorValueV<0)
				gunPos-=(gunStep<<2) / (ScreenCanvas.sensorValueV + 9);
			if(ScreenCanvas.sensorValueV>0)
				gunPos+=(gunStep<<2) / (9-ScreenCanvas.sensorValueV);

			if(ScreenCanvas.pressedGun)
			{
				X.KeyRight = true;
				ScreenCanvas.pressedGun=false;
			}
			else if(ScreenCanvas.iMoveGunX<-(X.toInt(gunStep)<<1)
					&&(ScreenCanvas.iDraggedState!=1)&&(ScreenCanvas.iDraggedState!=3)
				)
			{
				X.KeyLeft = true;
				ScreenCanvas.iDraggedState=3;
				ScreenCanvas.iMoveGunX=0;
			}
			else if((Math.abs(ScreenCanvas.iMoveGunY)>X.toInt(gunStep))&&(ScreenCanvas.iDraggedState!=1)&&(ScreenCanvas.iDraggedState!=3))
			{
				int step = X.toInt(gunStep)+Math.abs(ScreenCanvas.iMoveGunY>>1);
				step = X.intToFP(step);
				if(ScreenCanvas.iMoveGunY<0)
				{
					gunPos -= step;
					ScreenCanvas.iMoveGunY+=X.toInt(step);
				}
				else
				{
					gunPos += step;
					ScreenCanvas.iMoveGunY-=X.toInt(step);
				}
				ScreenCanvas.iDraggedState=1;
			}
			else if(ScreenCanvas.iDraggedState==1)
			{
				gunPos += X.intToFP(ScreenCanvas.iMoveGunY);
				ScreenCanvas.iMoveGunY=0;
				ScreenCanvas.iDraggedState=2;
			}
			if(Math.abs(ScreenCanvas.iMoveGunY)>X.toInt(gunStep))
				ScreenCanvas.iDraggedState=2;
			if(ScreenCanvas.iDraggedState==3)
				ScreenCanvas.iMoveGunY = 0;

			ScreenCanvas.iMoveGunX = 0;
			
			if(X.KeyUp)
			{
				gunPos -= gunStep;
				if((Z.needRepeatKey>>2)>0)
					gunPos -= gunStep;
			}	
			else if(X.KeyDown)
			{
				gunPos += gunStep;
				if((Z.needRepeatKey>>2)>0)
					gunPos += gunStep;
			}
			else if(X.KeyLeft||(GamePlay.isAltControl&&X.KeyRight))
			{
				ScreenCanvas.bFireLocked = true;
				gunType=TYPE_GUN_R;
				ScreenCanvas.iGunDir = TYPE_GUN_R;

				X.releaseAll();
				X.setWaitForKey(2); 
				
				GameEffect.setEffectGunRemove(
					GamePlay.imgGunR.getWidth()/2,
					X.toInt(gunPos)+GamePlay.iAddBarHeight);
			}
			if(gunPos<(gunPosMax>>4))
				gunPos=(gunPosMax>>4);
			if(gunPos>gunPosMax-(gunPosMax>>4))
				gunPos=gunPosMax-(gunPosMax>>4);
			if(!GamePlay.isAltControl&&X.KeyRight&&(iBulletState==BULLET_STATE_NONE)&&!ScreenCanvas.bFireLocked)
			{
				fFireAction = true;
				X.releaseAll();
				X.setWaitForKey(5, 500);
			}
			break;
		case TYPE_GUN_R:
			// right
			if(ScreenCanvas.sensorValueV<0)
				gunPos-=(gunStep<<2) / (ScreenCanvas.sensorValueV + 9);
			if(ScreenCanvas.sensorValueV>0)
				gunPos+=(gunStep<<2) / (9-ScreenCanvas.sensorValueV);

			if(ScreenCanvas.pressedGun)
			{
				X.KeyLeft = true;
				ScreenCanvas.pressedGun=false;
			}
			else if(ScreenCanvas.iMoveGunX>X.toInt(gunStep)<<1
					&&(ScreenCanvas.iDraggedState!=1)&&(ScreenCanvas.iDraggedState!=3)
				)
			{
				X.KeyRight = true;
				ScreenCanvas.iDraggedState=3;
				ScreenCanvas.iMoveGunX=0;
			}
			else if((Math.abs(ScreenCanvas.iMoveGunY)>X.toInt(gunStep))&&(ScreenCanvas.iDraggedState!=1)&&(ScreenCanvas.iDraggedState!=3))
			{
				int step = X.toInt(gunStep)+Math.abs(ScreenCanvas.iMoveGunY>>1);
				step = X.intToFP(step);
				if(ScreenCanvas.iMoveGunY<0)
				{
					gunPos -= step;
					ScreenCanvas.iMoveGunY+=X.toInt(step);
				}
				else
				{
					gunPos += step;
					ScreenCanvas.iMoveGunY-=X.toInt(step);
				}
				ScreenCanvas.iDraggedState=1;
			}
			else if(ScreenCanvas.iDraggedState==1)
			{
				gunPos += X.intToFP(ScreenCanvas.iMoveGunY);
				ScreenCanvas.iMoveGunY=0;
				ScreenCanvas.iDraggedState=2;
			}
			if(Math.abs(ScreenCanvas.iMoveGunY)>X.toInt(gunStep))
				ScreenCanvas.iDraggedState=2;
			if(ScreenCanvas.iDraggedState==3)
				ScreenCanvas.iMoveGunY = 0;
			
			ScreenCanvas.iMoveGunX = 0;

			if(X.KeyUp)
			{
				gunPos -= gunStep;
				if((Z.needRepeatKey>>2)>0)
					gunPos -= gunStep;
			}	
			else if(X.KeyDown)
			{
				gunPos += gunStep;
				if((Z.needRepeatKey>>2)>0)
					gunPos += gunStep;
			}
			else if(X.KeyRight||(GamePlay.isAltControl&&X.KeyLeft))
			{
				ScreenCanvas.bFireLocked = true;
				gunType=TYPE_GUN_L;
				ScreenCanvas.iGunDir = TYPE_GUN_L;

				X.releaseAll();
				X.setWaitForKey(5); 
				
				GameEffect.setEffectGunRemove(
					ScreenCanvas.width-(GamePlay.imgGunL.getWidth()/2),
					X.toInt(gunPos) + GamePlay.iAddBarHeight);
			}
			if(gunPos<(gunPosMax>>4))
				gunPos=(gunPosMax>>4);
			if(gunPos>gunPosMax-(gunPosMax>>4))
				gunPos=gunPosMax-(gunPosMax>>4);
			if(!GamePlay.isAltControl&&X.KeyLeft&&(iBulletState==BULLET_STATE_NONE)&&!ScreenCanvas.bFireLocked)
			{
				fFireAction = true;
				X.releaseAll();
				X.setWaitForKey(2, 500);
			}
			break;
		}
		}
		
		// Launch: the ball leaves the gun slot and the gun stays empty until RELOAD. The start
		// point is the loaded ball's drawn position, and the direction code matches the
		// imgBallClear index gunDraw used for this edge.
		if(fFireAction && (iBulletState==BULLET_STATE_NONE))
		{
			iBulletVal = currGunBullet;
			currGunBullet=-1;
			switch(gunType)
			{
			case TYPE_GUN_U:
				fpBulletX=gunPos;
				fpBulletY=X.intToFP(
					GamePlay.imgGunD.getHeight()/2-
					gdOffsetY[TYPE_GUN_U]+
					GamePlay.iAddBarHeight);
				iBulletDir=1;
				break;
			case TYPE_GUN_D:
				fpBulletX=gunPos; 
				fpBulletY=X.intToFP(ScreenCanvas.height - 
					GamePlay.imgGunD.getHeight()/2 - 
					gdOffsetY[TYPE_GUN_D] - 
					GamePlay.iAddBarHeight);
				iBulletDir=0;
				break;
			case TYPE_GUN_L:
				fpBulletX =
					X.intToFP(
					GamePlay.imgGunR.getWidth()/2 - 
					gdOffsetX[TYPE_GUN_L]);
				fpBulletY = gunPos+X.intToFP(GamePlay.iAddBarHeight);
				iBulletDir=3;
				break;
			case TYPE_GUN_R:
				fpBulletX =
					X.intToFP(ScreenCanvas.width-
					GamePlay.imgGunR.getWidth()/2- 
					gdOffsetX[TYPE_GUN_R]);
				fpBulletY = gunPos+X.intToFP(GamePlay.iAddBarHeight);
				iBulletDir=2;
				break;
			}
			iBulletState=BULLET_STATE_FLY;
			Game.sndPlay(Game.SND_FIRE, 1);
		}
		
		// During the end-of-level phase any shot in the air is dropped with a star effect instead
		// of being processed.
		if(fLastTime&&(iBulletState!=BULLET_STATE_NONE))
		{
			GameEffect.addEffect(GameEffect.TYPE_BALL_STAR_0, 
				X.toInt(fpBulletX), 
				X.toInt(fpBulletY), 0);
			iBulletState=BULLET_STATE_NONE; 
			iBulletVal=-1;
		}
		else
		{
			switch(iBulletState)
			{
			case BULLET_STATE_FLY:
				boolean isCollision=false;
				// The shot moves in quarter steps with a hit test before each one: 8 sub-steps per
				// frame normally and 16 while the aim bonus is active. The loop stops at the first
				// hit.
				for(int i=0;!isCollision&&(i<(bonusTargetValue<=0?8:16));i++)
				{
					isCollision = verifyBulletCollision();
					// Hitting the coin scores it and puts the ball back in the gun unfired. A
					// fireball instead gets false here and keeps flying.
					if(verifyBulletCollisionCoin())
					{
						currGunBullet = iBulletVal;
						iBulletVal = -1;
						iBulletState=BULLET_STATE_NONE;
						isCollision = true;
						Game.sndPlay(Game.SND_BONUS, 1);
					}
					else if(isCollision)
					{
						//BOOM
						if(iBulletVal==10)
						{
							Coords tCoords = new Coords(fpBulletX, fpBulletY);
							GameEffect.addEffect(GameEffect.TYPE_EXPLOSION, 
									X.toInt(fpBulletX), 
									X.toInt(fpBulletY), 0);
							
							int maxDistance = radiusSphere<<1;
							for(int j=gameItems.size()-1;j>=0;j--)
							{
								GameItem tmpItem = (GameItem)gameItems.elementAt(j);
								if((tmpItem.itemType==GameItem.TYPE_SPHERE)&&(tmpItem.itemPos>=0)&&(tmpItem.itemPos<GamePlay.aTrackPoint.length))
								{
									Coords tmpCoords = GamePlay.aTrackPoint[tmpItem.itemPos];
									int distance = X.toInt(Coords.distanceFP(tCoords, tmpCoords));
									if(distance<=maxDistance)
									{
										if(tmpCoords.underground)
											continue;
										GameEffect.addEffect(GameEffect.TYPE_BALL_BOOM, 
											X.toInt(GamePlay.aTrackPoint[tmpItem.itemPos].x), 
											X.toInt(GamePlay.aTrackPoint[tmpItem.itemPos].y), 0);
										if(verifyBonus(tmpItem.itemBonus))
											Game.sndPlay(Game.SND_BONUS, 1);
										
										gameItems.removeElementAt(j);
										// If the balls on either side of the gap now share a
										// colour, VERIFY runs at the gap so they can pop;
										// otherwise, and near the chain's start, the shot ends.
										if((j>2)&&(j<gameItems.size()))
										{
											GameItem itemPrew = (GameItem)gameItems.elementAt(j-1);
											GameItem itemNext = (GameItem)gameItems.elementAt(j);
											if(itemPrew.itemColor==itemNext.itemColor)
											{
												iBulletState = BULLET_STATE_VERIFY;
												iBulletToPos = j;
											}
											else 
											{
												iBulletState=BULLET_STATE_RELOAD;
											}
										}
										else
											iBulletState=BULLET_STATE_RELOAD;
										j=0;
										iScoreFireBall++;
									}
								}
							}
							if(iBulletToPos>=gameItems.size())
								iBulletState=BULLET_STATE_RELOAD;
							
							iBulletVal = -1;
   				}
				else
					iBulletState=BULLET_STATE_INSERT;
					}
					// A hit by any ball other than the clear ball switches to INSERT, and the move
					// below still runs once this sub-step. Directions: 0 moves up, 1 down, 2 left,
					// 3 right. Each sub-step covers a quarter of fpBulletStep.
					switch(iBulletDir)
					{
					case 0:
						fpBulletY-=fpBulletStep>>2;
						break;
					case 1:
						fpBulletY+=fpBulletStep>>2;
						break;
					case 2:
						fpBulletX-=fpBulletStep>>2;
						break;
					case 3:
						fpBulletX+=fpBulletStep>>2;
						break;
					}
				}
				// Off-screen test: the horizontal limit has a 1/64-width margin. The vertical
				// limit, inside the two bar heights, applies only to shots moving up or down,
				// because side shots travel within the bars.
				if(((X.toInt(fpBulletX)<-(ScreenCanvas.width>>6))
						||(X.toInt(fpBulletX)>ScreenCanvas.width+(ScreenCanvas.width>>6)))
					||(((X.toInt(fpBulletY)<GamePlay.iAddBarHeight<<1)
							||(X.toInt(fpBulletY)>ScreenCanvas.height - (GamePlay.iAddBarHeight<<1)))
						&&(iBulletDir!=2)&&(iBulletDir!=3))
				)
				{
					iBulletState=BULLET_STATE_RELOAD;
					GameEffect.addEffect(GameEffect.TYPE_BALL_BOOM, X.toInt(fpBulletX), X.toInt(fpBulletY), 0);
					// A fireball that leaves the screen reports what it burned; any other lost
					// ball costs 100<<difficulty points (400 at difficulty 2) and counts as lost.
					if(iBulletVal==8)
					{
						if(iScoreFireBall>0)
						{
							GameEffect.addEffect(GameEffect.TYPE_SCORE_NOW, 
								ScreenCanvas.width>>1,ScreenCanvas.height>>1,
								""+iScoreFireBall, 0);
							iScoreFireBall=0;
						}
					}
					else
					{
						GamePlay.iCurrentScore -= (1<<Game.iGameParamDifficulty)*100;
						GameEffect.addEffect(GameEffect.TYPE_SCORE_NOW_MINUS, 
								ScreenCanvas.width>>1,ScreenCanvas.height>>1,
								"-"+((1<<Game.iGameParamDifficulty)*100), 0);
						GamePlay.iBallLost++;
					}
					GamePlay.iPrewComboParam = 0; 
				}
				break;
			// The shot slides toward the hit ball for three frames while the chain makes one unit
			// of room per frame on the insertion side; on the fourth frame the ball is inserted.
			case BULLET_STATE_INSERT: //INSERT
				if((iBulletStep >= 0))
				{
					if(iBulletToPos>0)
					{
						fpBulletX += fpBulletXS >>2; 
						fpBulletY += fpBulletYS >>2; 
						moveToBackward(iBulletToPos-1, (radiusSphere>>1)+1); 
					}
					else  
					{
						fpBulletX += fpBulletXS >>2;
						fpBulletY += fpBulletYS >>2;
						moveToForward(-iBulletToPos-1, (radiusSphere>>1)+1); 
					}
				}
				else
				{
					// The three-argument constructor may roll a bonus for the inserted ball; its
					// random colour is overwritten with the shot's colour.
					GameItem newItem = new GameItem(iBulletRoadPos, TYPE_SPHERE, 2);
					newItem.itemColor = iBulletVal;
					if(iBulletToPos<0)
						iBulletToPos = -iBulletToPos-1;
					
					gameItems.insertElementAt(newItem, iBulletToPos);
					// Pushing both neighbours out by one unit lets the recursive moves restore the
					// minimum spacing on each side of the new ball.
					moveToBackward(iBulletToPos,1); 
					moveToForward(iBulletToPos,1); 
					iBulletState = (iBulletVal==9) ? 
						BULLET_STATE_BOOM : 
						BULLET_STATE_VERIFY;

					iBulletVal = -1;
				}
				iBulletStep--; 
				
				break;

			// A bomb flashes at its inserted position, then waits ten frames in BOOM_PROC while
			// processAll holds the chain still.
			case BULLET_STATE_BOOM:
				GameItem currItem = (GameItem) gameItems.elementAt(iBulletToPos);
				
				GameEffect.addEffect(GameEffect.TYPE_BOMB_EXPL,
						X.toInt(GamePlay.aTrackPoint[currItem.itemPos].x),
						X.toInt(GamePlay.aTrackPoint[currItem.itemPos].y), 0);
				iBulletStep=10;
				iBulletState=BULLET_STATE_BOOM_PROC;
				break;
			case BULLET_STATE_BOOM_PROC:
				if(--iBulletStep < 0)
				{
					currItem = (GameItem) gameItems.elementAt(iBulletToPos);
					Coords tCoords = GamePlay.aTrackPoint[currItem.itemPos];
					// Removes every on-track sphere within 6*radiusSphere (30) of the bomb, the
					// bomb itself included; if the bomb's own track point is underground, nothing
					// is removed.
					int maxDistance = radiusSphere * 6;
					for(int i=gameItems.size()-1;i>=0;i--)
					{
						GameItem tmpItem = (GameItem)gameItems.elementAt(i);
						if((tmpItem.itemType==GameItem.TYPE_SPHERE)&&(tmpItem.itemPos>=0)&&(tmpItem.itemPos<GamePlay.aTrackPoint.length))
						{
							Coords tmpCoords = GamePlay.aTrackPoint[tmpItem.itemPos];
							int distance = X.toInt(Coords.distanceFP(tCoords, tmpCoords));
							if(distance<maxDistance)
							{
								if(tCoords.underground)
									continue;
								GameEffect.addEffect(GameEffect.TYPE_BALL_BOOM, 
										X.toInt(tmpCoords.x), 
										X.toInt(tmpCoords.y), 0);
								if(verifyBonus(tmpItem.itemBonus))
											Game.sndPlay(Game.SND_BONUS, 1);
								
								gameItems.removeElementAt(i);
								GamePlay.iFireBallEffect++;
							}
						}
					}
					iBulletState=BULLET_STATE_RELOAD;
				}
				break;
				
			case BULLET_STATE_VERIFY:
			case BULLET_STATE_REVERIFY:
				// Repeats until the state changes, so a pop followed by the neighbours' check
				// happens within one frame unless a gap forces MERGE.
				while(iBulletState==BULLET_STATE_VERIFY||iBulletState==BULLET_STATE_REVERIFY)
				{
					currItem = (GameItem) gameItems.elementAt(iBulletToPos);
					boolean bonusSound=false;
	
					iMergePos = 0;
					//CHECK SPHERES
					//1. high of side
					int etalonLeft = currItem.itemColor;
					int etalonRight = currItem.itemColor;
					int toLeft=0, toRight=0;
					boolean leftStop=false, rightStop=false;
					GameItem tmpItem;
					for(int i=1;(i<16)&&!(leftStop&&rightStop);
							i++)
					{
						if(!leftStop && (iBulletToPos-i>=0))
						{
							tmpItem = (GameItem) gameItems.elementAt(iBulletToPos-i);
							if( (tmpItem.itemType==GameItem.TYPE_SPHERE)&&
									((etalonLeft==tmpItem.itemColor)
											||(tmpItem.itemColor==7))
							)
							{
								toLeft++;
							}
							else if(tmpItem.itemType==GameItem.TYPE_SPHERE)
							{
								if(etalonLeft==7)
								{
									etalonLeft = tmpItem.itemColor;
									toLeft++;
								}
								else
									leftStop=true;
							}
							else 
								leftStop=true;
						}
						if(!rightStop && (iBulletToPos+i<gameItems.size()))
						{
							tmpItem = (GameItem) gameItems.elementAt(iBulletToPos+i);
							if( (tmpItem.itemType==GameItem.TYPE_SPHERE)&&
									((etalonRight==tmpItem.itemColor)
											||(tmpItem.itemColor==7))
							)
							{
								toRight++;
							}
							else if(tmpItem.itemType==GameItem.TYPE_SPHERE)
							{
								if(etalonRight==7)
								{
									etalonRight = tmpItem.itemColor;
									toRight++;
								}
								else
									rightStop=true;
							}
							else 
								rightStop=true;
						}
						{
						// When only one side has found a real colour, the other side's wildcard
						// reference takes it, so a wildcard centre joins both sides into one
						// colour.
						if((etalonLeft==7)&&(etalonRight!=7))
						{
							etalonLeft=etalonRight;
						}
						if((etalonLeft!=7)&&(etalonRight==7))
						{
							etalonRight=etalonLeft;
						}
						}
					}
					
					// If the two sides settled on different colours, only the longer side counts;
					// a tie keeps the right side.
					if(etalonLeft!=etalonRight)
					{
						if(toLeft>toRight) 
							toRight=0;
						else 
							toLeft=0;
					}
					//CHECK SPHERES
					//2. gap between the groups
					if(toLeft>0)
					{
						// A left run that is not touching (spread over more than (2r+1) units per
						// ball) is not popped yet: MERGE first closes the gap. With r=5, two balls
						// need a spread of 22 or less.
						if((currItem.itemPos-((GameItem)gameItems.elementAt((iBulletToPos-toLeft))).itemPos)>((radiusSphere<<1)+1)*toLeft)
						{
							iBulletToPos--;
							iMergePos = 1;
							iBulletState = BULLET_STATE_MERGE;
							return;
						}
					}
					else if(toRight>0)
					{
						if(-currItem.itemPos+((GameItem)gameItems.elementAt(iBulletToPos+toRight)).itemPos>((radiusSphere<<1)+1)*toRight)
						{
							iBulletState = BULLET_STATE_MERGE;
							return;
						}
					}
					//3. equal and >2!
					if((toLeft+1+toRight)>2)
					{
						if(iBulletState==BULLET_STATE_VERIFY)
						{
							int tX=0;
							int tY=0;
							for(int i=0;i<toLeft+1+toRight;i++)
							{
								tmpItem = (GameItem) gameItems.elementAt(iBulletToPos-toLeft);
								
								if((tmpItem.itemPos>=0)&&(tmpItem.itemPos<GamePlay.aTrackPoint.length))
								{
									Coords tCoords = GamePlay.aTrackPoint[tmpItem.itemPos]; 
									tX+=X.toInt(tCoords.x);
									tY+=X.toInt(tCoords.y);
									if(!tCoords.underground)
										GameEffect.addEffect(GameEffect.TYPE_BALL_BOOM, 
											X.toInt(tCoords.x), 
											X.toInt(tCoords.y), 0);
								}
								else
								{
									// Balls off the track count as screen-centre positions in the
									// average used to place the score label.
									tX+=ScreenCanvas.width>>1;
									tY+=ScreenCanvas.height>>1;
								}
								if(verifyBonus(tmpItem.itemBonus))
									bonusSound=true;
								GamePlay.iTotalBalls++;
								gameItems.removeElementAt(iBulletToPos-toLeft);
							}
							tX/=(toLeft+1+toRight);
							tY/=(toLeft+1+toRight);
							if(GamePlay.iComboScoreParam==1)
							{
								if(GamePlay.iSuperChain<GamePlay.iCurrDoubleCnt)
									GamePlay.iSuperChain = GamePlay.iCurrDoubleCnt;
								GamePlay.iCurrDoubleCnt = (toLeft+1+toRight);
							}
							else
								GamePlay.iCurrDoubleCnt +=(toLeft+1+toRight);
							// Score is count*50*(1<<difficulty) times the combo: 3 balls at
							// difficulty 1 with combo 1 and previous 0 give 300. The combo then
							// doubles, and its first doubling also raises iPrewComboParam for
							// later pops.
							int tmpScore = ((toLeft+1+toRight)*50*(1<<Game.iGameParamDifficulty));
							GamePlay.iCurrentScore += (GamePlay.iComboScoreParam+GamePlay.iPrewComboParam) * tmpScore; 
	
							GamePlay.iClearEffect++;
							if(GamePlay.iComboScoreParam>1)
								GamePlay.iDoubleEffect++;
							GameEffect.addEffect(GameEffect.TYPE_SCORE_NOW, 
									tX,
									tY,
									""+ tmpScore + 
									((GamePlay.iComboScoreParam+GamePlay.iPrewComboParam>1)?
											"x"+(GamePlay.iComboScoreParam+GamePlay.iPrewComboParam)
											:""), 
									0);
	
							GamePlay.iComboScoreParam = GamePlay.iComboScoreParam * 2;
							if(GamePlay.iComboScoreParam==2)
								GamePlay.iPrewComboParam++;
							Game.sndPlay(bonusSound?Game.SND_BONUS:Game.SND_DISAPPEAR, 1);

							// After a pop the check moves to the ball just before the removed run,
							// in REVERIFY, so a chain reaction only continues through the gap and
							// MERGE tests.
							if( (iBulletToPos-toLeft-1>0) && (iBulletToPos-toLeft-1<gameItems.size()))
							{
								tmpItem = (GameItem) gameItems.elementAt(iBulletToPos-toLeft-1);
								
								if(tmpItem.itemType==GameItem.TYPE_SPHERE)
									iBulletToPos = iBulletToPos-toLeft - 1;
								
								iBulletState = BULLET_STATE_REVERIFY;
							}
							else 
							{
								iBulletState = BULLET_STATE_RELOAD;
							}
						}
						else if((toLeft>=0)&&(toRight>0))
							iBulletState = BULLET_STATE_MERGE;
						else
						{
							iBulletState = BULLET_STATE_RELOAD;
							GamePlay.iComboScoreParam = 1;
						}
					}
					else
					{
						GamePlay.iComboScoreParam = 1;
						if(iBulletState==BULLET_STATE_VERIFY)
						{
							GamePlay.iPrewComboParam = 0;
						}
						iBulletState = BULLET_STATE_RELOAD;
					}
				}
				break;
			case BULLET_STATE_MERGE: //MERGE
				//take two group and merge procedure 
				{
					// Pulls the lead part of the chain back three units (r+1)/2 per frame until
					// the ball after iBulletToPos is within 2*radiusSphere, then VERIFY rechecks
					// the joined run.
					GameItem nextItem = (GameItem) gameItems.elementAt(iBulletToPos+1);
					currItem = (GameItem) gameItems.elementAt(iBulletToPos);
					int dist = nextItem.itemPos - currItem.itemPos;
					if(dist>(radiusSphere<<1))
						dist = radiusScarab>>1;
					else
					{
						iBulletState=BULLET_STATE_VERIFY;
						iBulletToPos+=iMergePos;
					}
					moveToBackward(gameItems.size()-1, (radiusSphere+1)>>1);
				}
				
				break;
	
			case BULLET_STATE_RELOAD: //RELOAD
				{
					// The combo resets and the gun is refilled. Queued normal colours are kept to
					// colours still on the track while the track has at least one plain ball, and
					// any currently loaded ball goes to the back of the queue before the front
					// entry is loaded.
					GamePlay.iComboScoreParam = 1;
					if(gameItems.size()>1)
					{
						while(bonusItems.size()<6)
						{
							GameItem bonItem = new GameItem(0, GameItem.TYPE_SPHERE);
							bonItem.itemColor = -1;
							for(int iTryes=0;(bonItem.itemColor<0)&&(bonItem.itemColor>=7)&&iTryes<10;iTryes++)
							{
								int tmpElementNum = X.getRnd(gameItems.size()-1)+1; //1 or not see scarab
								bonItem.itemColor = ((GameItem)gameItems.elementAt(tmpElementNum)).itemColor;
								
								if((iTryes==9)&&(bonItem.itemColor<0)&&(bonItem.itemColor>=7))
								{
									bonItem.itemColor = X.getRnd(maxGunBullet); 
								}
							}
							bonusItems.addElement(bonItem);
						}
						//REPLACE COLORS IN BONUS ITEMS
						int ballMask = 0;
						boolean isColor=false;
						for(int i=1;i<gameItems.size();i++)
						{
							// Bit c marks colour c as present: with colours 0 and 2 left the mask
							// is 101b, so a queued colour 1 tests 2&5=0 and is rerolled.
							ballMask|=1<<((GameItem)gameItems.elementAt(i)).itemColor;
							if(((GameItem)gameItems.elementAt(i)).itemColor<7)
								isColor = true;
						}
						ballMask&=0xff;
						for(int i=0;i<bonusItems.size();i++)
						{
							GameItem bonItem = (GameItem)bonusItems.elementAt(i);
							if(bonItem.itemColor>=7)
								continue;
							
							while(((1<<bonItem.itemColor)&ballMask) == 0 && (gameItems.size()>1) && isColor)
								bonItem.itemColor = X.getRnd(maxGunBullet); 
						}
					}
					
					if(bonusItems.size()>0)
					{
						GameItem bonItem = new GameItem(0, GameItem.TYPE_SPHERE);
						bonItem.itemColor = -1;
						switch(currGunBullet)
						{
						case 0:
						case 1:
						case 2:
						case 3:
						case 4:
						case 5:
						case 6:
						case 7:
						case 8:
						case 9:
						case 10:
							bonItem.itemColor = currGunBullet;
							break;
						}
						if(bonItem.itemColor != -1)
							bonusItems.addElement(bonItem);
						
						currGunBullet = ((GameItem)bonusItems.elementAt(0)).itemColor; 
						bonusItems.removeElementAt(0);
					}					
					iBulletState=BULLET_STATE_NONE;
					iBulletVal=-1;
				}
				break;
			}
			X.KeyFire = false;
		}
	}

	/**
	 * Tests the shot against the active coin with a cheap box check before the exact distance. A
	 * hit scores 500<<difficulty and removes the coin; the return is true only for non-fire shots,
	 * so the caller hands the ball back to the gun.
	 */
	static boolean verifyBulletCollisionCoin()
	{
		boolean fRet = false;
		
		if(iCoinState==COIN_STATE_NEW||iCoinState==COIN_STATE_DRAW||iCoinState==COIN_STATE_CLEAR)
		{
			int[] dataXY = (int[])(coinPlace.elementAt(iCoinPlace)); 
			int fpMinDistance = X.intToFP(radiusSphere<<1);
			int fpDistance = fpMinDistance;
			if(Math.abs(fpBulletX-dataXY[0])<fpMinDistance&&(Math.abs(fpBulletY-dataXY[1])<fpMinDistance))
			{
				fpDistance = Coords.distanceFP(new Coords(fpBulletX, fpBulletY), new Coords(dataXY[0], dataXY[1]));
			}
			if(fpDistance<fpMinDistance)
			{
				//BONUS
				GamePlay.iCurrentScore+=(1<<Game.iGameParamDifficulty)*500;
				
				GamePlay.iClearEffect++;
				if(GamePlay.iComboScoreParam>1)
					GamePlay.iDoubleEffect++;
				GameEffect.addEffect(GameEffect.TYPE_BALL_BOOM, 
					X.toInt(dataXY[0]), 
					X.toInt(dataXY[1]), 
					0);
				GameEffect.addEffect(GameEffect.TYPE_BALL_BOOM, 
						X.toInt(fpBulletX), 
						X.toInt(fpBulletY), 
						0);
				GameEffect.addEffect(GameEffect.TYPE_SCORE_NOW, 
						X.toInt(dataXY[0]),
						X.toInt(dataXY[1]),
						""+((1<<Game.iGameParamDifficulty)*500), 0);
				
				iCoinState=COIN_STATE_NONE;
				if(iBulletVal!=8)
					fRet=true;
			}
		}
		return fRet;
	}

	/**
	 * Tests the shot against on-track, above-ground spheres and records how it will insert. A
	 * plain shot takes the nearest sphere closer than 2*radiusSphere. A fireball never records a
	 * nearest sphere; it destroys every sphere within 2*radiusScarab, so it returns false and
	 * keeps flying.
	 */
	static boolean verifyBulletCollision()
	{
		boolean isAutomat=false;
		
		// collision IN WAY with corresponding piont and put ball here if insert
		int fpMinDistance = X.intToFP(radiusSphere<<1);
		int iMinDistItem = -1;
		for(int i=0;i<gameItems.size();i++)
		{
			GameItem tmpItem = (GameItem)gameItems.elementAt(i);
			if((tmpItem.itemType==GameItem.TYPE_SPHERE)&&(tmpItem.itemPos>=0)&&(tmpItem.itemPos<GamePlay.aTrackPoint.length))
			{
				Coords tCoords = GamePlay.aTrackPoint[tmpItem.itemPos];
				if(Math.abs(tCoords.x-fpBulletX)>X.intToFP(radiusSphere<<1)
					||Math.abs(tCoords.y-fpBulletY)>X.intToFP(radiusSphere<<1))
					continue;
				if(tCoords.underground)
					continue;
				
				int fpDistance = Coords.distanceFP(new Coords(fpBulletX, fpBulletY), tCoords);
			
				if((fpDistance<fpMinDistance)&&(iBulletVal!=8)) //!fireball
				{
					fpMinDistance=fpDistance;
					iMinDistItem=i;
				}
				if((iBulletVal==8)&&(fpDistance<X.intToFP(radiusScarab<<1)))
				{
					//fire
					//EXPLOSION OBJECT
					GameEffect.addEffect(GameEffect.TYPE_BALL_STAR_0+tmpItem.itemColor, X.toInt(tCoords.x), X.toInt(tCoords.y), 0);
					iScoreFireBall++;
					
					GamePlay.iFireBallEffect++;
					GamePlay.iCurrentScore += (1<<Game.iGameParamDifficulty)*20;
					verifyBonus(tmpItem.itemBonus);
					GamePlay.iTotalBalls++;
					gameItems.removeElementAt(i); 
					// Stepping back after removal keeps the next sphere from being skipped.
					i--;
				}
			}
		}
		
		if(fpMinDistance<X.intToFP(radiusSphere<<1))
		{
			GameItem tmpItem = (GameItem)gameItems.elementAt(iMinDistItem);
			// Decides the side by comparing the shot's distance to the track points two units
			// behind and ahead of the hit ball: closer to the behind point gives the negative
			// code, meaning insert before it.
			int t0 = tmpItem.itemPos-2;
			int t1 = tmpItem.itemPos+2;
			if(t0<0)
				t0=0;
			if(t1>=GamePlay.aTrackPoint.length)
				t1=0;
			Coords t0Coords = GamePlay.aTrackPoint[t0];
			Coords t1Coords = GamePlay.aTrackPoint[t1];
			t0 = Coords.distanceFP(new Coords(fpBulletX, fpBulletY), t0Coords);
			t1 = Coords.distanceFP(new Coords(fpBulletX, fpBulletY), t1Coords);
			
			Coords tCoords = GamePlay.aTrackPoint[tmpItem.itemPos];
			
			fpBulletXS = tCoords.x-fpBulletX;
			fpBulletYS = tCoords.y-fpBulletY;
			iBulletToPos = (t1>t0)? -(iMinDistItem+1) : (iMinDistItem+1);
			iBulletStep=2;
			iBulletRoadPos=tmpItem.itemPos;
				isAutomat=true;
		}
		
		return isAutomat;
	}

	static void drawTarget(Graphics g, int x0, int y0, int x1, int y1, int color)
	{
		int c=0, cInc=10;
		int div = 5;
		boolean fHorizontal = ((x1-x0)!=0);
		int hParam=iTargetAni;
		c=GameImage.colorHSL(iTagCol[color], hParam>=360?0:hParam, 0, 0, false);
		if(fHorizontal)
		{
			int delta = (x1-x0);
			int inc = delta >> div;
			for(int s=1,i0=x0,i1=x0+inc;
					(delta<0?i0>x1:i0<x1);
					s++,i0+=inc,i1+=inc
					)
			{
				hParam-=cInc;
				if(hParam>0&&hParam<360)
					c=GameImage.colorHSL(iTagCol[color], hParam, 0, 0, false);
				g.setColor(c);
				g.drawLine(i0, y0, i1, y1);
			}
		}
		else
		{
			int delta = (y1-y0);
			int inc = delta >> div;
			for(int s=1,i0=y0,i1=y0+inc;
					(delta<0?i0>y1:i0<y1);
					s++,i0+=inc,i1+=inc
				)
			{
				hParam-=cInc;
				if(hParam>0&&hParam<360)
					c=GameImage.colorHSL(iTagCol[color], hParam, 0, 0, false);
				g.setColor(c);
				g.drawLine(x0, i0, x1, i1);
			}
		}
		iTargetAni+=40;
		if(iTargetAni>=360*8)
			iTargetAni=0;
	}

	/**
	 * Draws the gun on its edge, the loaded ball in its muzzle slot and, while the aim bonus
	 * lasts, a line across the field. The clear-ball sprite index per edge matches the shot
	 * direction used for that edge in flight.
	 */
	static void gunDraw(Graphics g)
	{
		int gdX, gdY;
		switch(gunType)
		{
		case TYPE_GUN_U:
			gdX = X.toInt(gunPos);
			gdY = GamePlay.imgGunD.getHeight()/2 + GamePlay.iAddBarHeight;
			g.drawImage(GamePlay.imgGunD, gdX, gdY, Graphics.HCENTER|Graphics.VCENTER);
			if((bonusTargetValue>0)&&(currGunBullet>=0))
			{
				drawTarget(g, 
						gdX + gdOffsetX[TYPE_GUN_U], 
						gdY - gdOffsetY[TYPE_GUN_U], 
						gdX + gdOffsetX[TYPE_GUN_U], 
						ScreenCanvas.height - GamePlay.iAddBarHeight, 
						currGunBullet);
			}

			if(currGunBullet>=0)
			{
				if(currGunBullet<10)
				{
				// Special balls 7 and 8 animate with iBonusAnim; the bomb 9 and the plain colours
				// use frame 0.
				g.drawImage(GamePlay.imgBall[currGunBullet][((currGunBullet>=7)&&(currGunBullet!=9))?iBonusAnim:0], 
					gdX  + gdOffsetX[TYPE_GUN_U], 
					gdY - gdOffsetY[TYPE_GUN_U], 
					Graphics.HCENTER|Graphics.VCENTER);
				}
				else
				if(currGunBullet==10)
				{
					g.drawImage(GamePlay.imgBallClear[1], 
							gdX  + gdOffsetX[TYPE_GUN_U], 
							gdY - gdOffsetY[TYPE_GUN_U], 
							Graphics.HCENTER|Graphics.VCENTER);
				}
			}
			break;
		case TYPE_GUN_D:
			gdX = X.toInt(gunPos);
			gdY = ScreenCanvas.height - GamePlay.imgGunU.getHeight()/2 - GamePlay.iAddBarHeight;
			g.drawImage(GamePlay.imgGunU, gdX, gdY, Graphics.HCENTER|Graphics.VCENTER);
			if((bonusTargetValue>0)&&(currGunBullet>=0))
			{
				drawTarget(g, 
						gdX + gdOffsetX[TYPE_GUN_D], 
						gdY - gdOffsetY[TYPE_GUN_D], 
						gdX + gdOffsetX[TYPE_GUN_D], 
						GamePlay.iAddBarHeight, 
						currGunBullet);
			}
			
			if(currGunBullet>=0)
			{
				if(currGunBullet<10)
				{
					g.drawImage(GamePlay.imgBall[currGunBullet][((currGunBullet>=7)&&(currGunBullet!=9))?iBonusAnim:0], 
						gdX + gdOffsetX[TYPE_GUN_D], 
						gdY - gdOffsetY[TYPE_GUN_D],
						Graphics.HCENTER|Graphics.VCENTER);
				}
				else
				if(currGunBullet==10)
				{
					g.drawImage(GamePlay.imgBallClear[0], 
							gdX + gdOffsetX[TYPE_GUN_D], 
							gdY - gdOffsetY[TYPE_GUN_D],
							Graphics.HCENTER|Graphics.VCENTER);
				}
					
			}
			break;
		case TYPE_GUN_L:
			gdX = GamePlay.imgGunR.getWidth()/2;
			gdY = X.toInt(gunPos) + GamePlay.iAddBarHeight;
			g.drawImage(GamePlay.imgGunR, gdX, gdY, Graphics.HCENTER|Graphics.VCENTER);
			if((bonusTargetValue>0)&&(currGunBullet>=0))
			{
				drawTarget(g, 
						gdX -gdOffsetX[TYPE_GUN_L], 
						gdY + gdOffsetY[TYPE_GUN_L], 
						ScreenCanvas.width, 
						gdY + gdOffsetY[TYPE_GUN_L], 
						currGunBullet);
			}
			if(currGunBullet>=0)
			{
				if(currGunBullet<10)
				{
					g.drawImage(GamePlay.imgBall[currGunBullet][((currGunBullet>=7)&&(currGunBullet!=9))?iBonusAnim:0], 
						gdX - gdOffsetX[TYPE_GUN_L],  
						gdOffsetY[TYPE_GUN_L]+gdY,
						Graphics.HCENTER|Graphics.VCENTER);
				}
				else
				if(currGunBullet==10)
				{
					g.drawImage(GamePlay.imgBallClear[3], 
							gdX - gdOffsetX[TYPE_GUN_L],  
							gdOffsetY[TYPE_GUN_L]+gdY,
							Graphics.HCENTER|Graphics.VCENTER);
				}
			}
			break;
		case TYPE_GUN_R:
			gdX = ScreenCanvas.width - GamePlay.imgGunL.getWidth()/2;
			gdY = X.toInt(gunPos) + GamePlay.iAddBarHeight;
			g.drawImage(GamePlay.imgGunL, gdX, gdY, Graphics.HCENTER|Graphics.VCENTER);
			if((bonusTargetValue>0)&&(currGunBullet>=0))
			{
				drawTarget(g, 
						gdX - gdOffsetX[TYPE_GUN_R], 
						gdY + gdOffsetY[TYPE_GUN_R], 
						0, 
						gdY + gdOffsetY[TYPE_GUN_R], 
						currGunBullet);
			}

			if(currGunBullet>=0)
			{
				if(currGunBullet<10)
				{
					g.drawImage(GamePlay.imgBall[currGunBullet][((currGunBullet>=7)&&(currGunBullet!=9))?iBonusAnim:0],
						gdX - gdOffsetX[TYPE_GUN_R],	
						gdOffsetY[TYPE_GUN_R]+gdY,
						Graphics.HCENTER|Graphics.VCENTER);
				}
				else
				if(currGunBullet==10)
				{
					g.drawImage(GamePlay.imgBallClear[2], 
						gdX - gdOffsetX[TYPE_GUN_R],	
						gdOffsetY[TYPE_GUN_R]+gdY,
						Graphics.HCENTER|Graphics.VCENTER);
				}

			}
			break;
		}
		
		// The ball in flight: plain, wildcard and bomb use the ball sprites. The fireball is
		// anchored at its trailing edge and shifted half a ball back so its tail follows the
		// flight point.
		if((iBulletVal>=0&&iBulletVal<8)||(iBulletVal==9))  
			g.drawImage(GamePlay.imgBall[iBulletVal][(iBulletVal>=7&&(iBulletVal!=9))?iBonusAnim:0],
				X.toInt(fpBulletX), X.toInt(fpBulletY), Graphics.HCENTER|Graphics.VCENTER);
		else if(iBulletVal==8)
		{
			//fireball
			int oX=0, oY=0;
			int anchor = Graphics.HCENTER|Graphics.VCENTER;
			switch(iBulletDir)
			{
			case 0:
				oY=-(GamePlay.imgBall[0][0].getHeight()>>1);
				anchor = Graphics.HCENTER|Graphics.TOP;
				break;
			case 1:
				oY=GamePlay.imgBall[0][0].getHeight()>>1;
				anchor = Graphics.HCENTER|Graphics.BOTTOM;
				break;
			case 2:
				oX=-(GamePlay.imgBall[0][0].getHeight()>>1);
				anchor = Graphics.LEFT|Graphics.VCENTER;
				break;
			case 3:
				oX=GamePlay.imgBall[0][0].getHeight()>>1;
				anchor = Graphics.RIGHT|Graphics.VCENTER;
				break;
			}
			g.drawImage(GamePlay.imgFBall[iBulletDir][iBonusAnim],
					X.toInt(fpBulletX)+oX,
					X.toInt(fpBulletY)+oY,anchor);
		}
		else if(iBulletVal==10)  
			g.drawImage(GamePlay.imgBallClear[iBulletDir],
				X.toInt(fpBulletX), X.toInt(fpBulletY), Graphics.HCENTER|Graphics.VCENTER);
	}
	
	GameItem(int pos, int type)
	{
		itemPos = pos;
		itemType = type;
		itemLastDir = 0;
	}
	
	/**
	 * Creates a chain sphere with a colour from 0 to colorsNum-1, or the run colour from
	 * initItems. A bonus is attached when X.getRnd(100) falls below 15, 12 or 10 for difficulty 0,
	 * 1 or 2. Nine tenths of those draws skip FIRE and BOMB by rerolling.
	 */
	GameItem(int pos, int type, int colorsNum)
	{
		itemPos = pos;
		itemType = type;
		if(lastCountColor==0)
			itemColor = Math.abs(X.rnd.nextInt()%colorsNum);
		else
			itemColor = lastInitColor;
		itemLastDir = 0;
		
		int tmp = X.getRnd(100);
		int tmpBonMaxParam = 15;
		if(Game.iGameParamDifficulty == 1)
			tmpBonMaxParam = 12;
		else
		if(Game.iGameParamDifficulty == 2)
			tmpBonMaxParam = 10;
		
		itemBonus = -1;
		if(tmp<tmpBonMaxParam)
		{
			if(X.getRnd(100)<90) //more rare bonuses 
			{
				while(itemBonus<0 || itemBonus==BONUS_FIRE || itemBonus==BONUS_BOMB)
				{
					itemBonus = X.getRnd(7);
				}
			}
			else
			{
				 itemBonus = X.getRnd(7);
			}
		}
	}

	/**
	 * Maps a movement vector to one of 12 sprite directions: 0 for +x, 3 for +y, 6 for -x, 9 for
	 * -y, with two steps between each. Components under 8 in size count as zero, and a zero vector
	 * keeps the previous direction. Diagonals are split by comparing the slope X.div(y, x) with
	 * the fpA thresholds.
	 */
	static int getItemDir(int x_, int y_, int itmLastDir, boolean debug)
	{
		int i=0;
		int x = Math.abs(x_)<8?0:x_;
		int y = Math.abs(y_)<8?0:y_;
			
		if(y==0&&x>0)
			i=0; //RIGHT
		else if((y>0)&&(x==0))
			i=3;
		else
		if((y==0)&&(x<0))
			i=6; //LEFT
		else if((y<0)&&(x==0))
			i=9;
		else if((y==0)&&(x==0)) //stay!
			i=itmLastDir;
		else
		{
			int fpK = (X.div(y, x));
			if((y>0)&&(x>0)) 
			{
				if(fpK<fpA15)
				{
					i=0;
				}
				else if(fpK<fpA45)
				{
					i=1;
				}
				else if(fpK<fpA75)
				{
					i=2;
				}
				else
				{
					i=3;
				}
			}
			else if((y>0)&&(x<0)) 
			{
				if(fpK<fpA105)
				{
					i=3;
				}
				else if(fpK<fpA135)
				{
					i=4;
				}
				else if(fpK<fpA165)
				{
					i=5;
				}
				else
				{
					i=6;
				}
			}
			else if((y<0)&&(x<0)) 
			{
				if(fpK<fpA15)
				{
					i=6;
				}
				else if(fpK<fpA45)
				{
					i=7;
				}
				else if(fpK<fpA75)
				{
					i=8;
				}
				else
				{
					i=9;
				}
			}
			else if((y<0)&&(x>0)) 
			{
				if(fpK<fpA105)
				{
					i=9;
				}
				else if(fpK<fpA135)
				{
					i=10;
				}
				else if(fpK<fpA165)
				{
					i=11;
				}
				else
				{
					i=0;
				}
			}
			else
			{
				i=itmLastDir;
			}
		}
		return i;
	}
	
	/**
	 * Draws the item at its track point if it is on the track and above ground. The scarab faces
	 * the point radiusScarab ahead of it, using point 0 near the track end, and is hidden once the
	 * level has ended. A sphere draws its rolling frame plus any bonus icon.
	 */
	void draw(Graphics g) {
		switch(itemType)
		{
		case TYPE_SCARAB:
			if((itemPos<0)||(itemPos>=GamePlay.aTrackPoint.length)||fLastTime) 
				break;
			
			Coords tCoords = GamePlay.aTrackPoint[itemPos];
			Coords coords;
			if(itemPos+radiusScarab<GamePlay.aTrackPoint.length)
				coords = GamePlay.aTrackPoint[itemPos+radiusScarab];
			else 
				coords = GamePlay.aTrackPoint[0];
			int tX = coords.x-tCoords.x;
			int tY = coords.y-tCoords.y;
			if(tCoords.underground)
				break;
			
			itemLastDir = getItemDir(tX, tY, itemLastDir, false);
			g.drawImage(GamePlay.imgScarab[itemLastDir], 
				X.toInt(tCoords.x), 
				X.toInt(tCoords.y), 
				Graphics.HCENTER|Graphics.VCENTER);
			break;
		case TYPE_SPHERE:
			if((itemPos<0)||(itemPos>=GamePlay.aTrackPoint.length)) 
				break;
			
			tCoords = GamePlay.aTrackPoint[itemPos];
			if(!tCoords.underground)
			g.drawImage(GamePlay.imgBall[itemColor][itemLastDir], 
				X.toInt(tCoords.x), 
				X.toInt(tCoords.y), 
				Graphics.HCENTER|Graphics.VCENTER);

			if((itemBonus>=0)&&(!tCoords.underground))
			{
				int offset = 0;
				g.drawImage(GamePlay.imgBonus[itemBonus][iBonusAnim], 
					X.toInt(tCoords.x)-offset, 
					X.toInt(tCoords.y)+offset, 
					Graphics.LEFT|Graphics.BOTTOM);
			}
			break;
		}
	}
	
	/**
	 * Draws the coin for its state. NEW plays the appear frames forward as iCoinTime counts down,
	 * and CLEAR plays them backward, so the coin appears and vanishes through the same images.
	 */
	private static void drawCoin(Graphics g)
	{
		//DRAW COIN
		iCoinAnimation++;
		if(iCoinAnimation>=GamePlay.imgCoin.length)
			iCoinAnimation=0;
		if((iCoinPlace<0)||(iCoinPlace>=coinPlace.size()))
			iCoinPlace=0;
		int[] dataXY = (int[])(coinPlace.elementAt(iCoinPlace));
		switch(iCoinState)
		{
		case COIN_STATE_NEW:
			g.drawImage(GamePlay.imgNewCoin[GamePlay.imgNewCoin.length-iCoinTime-1], 
					X.toInt(dataXY[0]), 
					X.toInt(dataXY[1]), 
					Graphics.HCENTER|Graphics.VCENTER);
			break;
		case COIN_STATE_DRAW:
			g.drawImage(GamePlay.imgCoin[iCoinAnimation], 
					X.toInt(dataXY[0]), 
					X.toInt(dataXY[1]), 
					Graphics.HCENTER|Graphics.VCENTER);
			break;
		case COIN_STATE_CLEAR:
			g.drawImage(GamePlay.imgNewCoin[iCoinTime], 
					X.toInt(dataXY[0]), 
					X.toInt(dataXY[1]), 
					Graphics.HCENTER|Graphics.VCENTER);
			break;
		}	
	}

	/**
	 * Coin cycle: NONE leads to WAIT, and a random wait (X.getRnd(5000)+5000, minus Z.TICK per
	 * frame) then shows the coin at a random spot. The appear animation runs one frame per call,
	 * the coin stays up for another random span of the same range, then the vanish animation runs
	 * and the cycle returns to WAIT.
	 */
	private static void processCoin()
	{
		switch(iCoinState)
		{
		case COIN_STATE_NONE:
			iCoinState=COIN_STATE_WAIT;
			iCoinTime = X.getRnd(5000)+5000;
			break;
		case COIN_STATE_WAIT:
			iCoinTime-=Z.TICK;
			if(iCoinTime<0)
			{
				iCoinState=COIN_STATE_NEW;
				iCoinTime = GamePlay.imgNewCoin.length-1;
				iCoinPlace = X.getRnd(coinPlace.size());
			}
			break;
		case COIN_STATE_NEW:
			iCoinTime--;
			if(iCoinTime<0)
			{
				iCoinState=COIN_STATE_DRAW;
				iCoinTime = X.getRnd(5000)+5000;
			}
			break;
		case COIN_STATE_DRAW:
			iCoinTime-=Z.TICK;
			if(iCoinTime<0)
			{
				iCoinState=COIN_STATE_CLEAR;
				iCoinTime = GamePlay.imgNewCoin.length-1;
			}
			break;
		case COIN_STATE_CLEAR: 
			iCoinTime--;
			if(iCoinTime<0)
			{
				iCoinState=COIN_STATE_WAIT;
				iCoinTime = X.getRnd(5000)+5000;
			}
			break;
		}
	}
	
	/**
	 * Builds the chain: count is the percentage of the track to fill, in ball spacings. For 1000
	 * points with r=5, count 60 gives 60 spheres. Each new sphere enters at position 1 and pushes
	 * everything before it backward, so the chain starts mostly at negative positions off the
	 * track and rolls in.
	 */
	static void initItems(int count)
	{
		deinitItems();
		//MAX IS 100 RELATION !!!
		int length = GamePlay.aTrackPoint.length/(radiusSphere<<1)*count/100;
		gameItems.addElement(new GameItem(0, TYPE_SCARAB));
		for(int i=1;i<length+1;i++)
		{	
			lastInitColor = X.getRnd(maxGunBullet);
			if(Game.iGameParamDifficulty==0)
				lastCountColor = X.getRnd(7);
			else if(Game.iGameParamDifficulty==1)
				lastCountColor = X.getRnd(5);
			else lastCountColor = X.getRnd(3);
			gameItems.addElement(new GameItem(0, TYPE_SPHERE, maxGunBullet));
			if(lastCountColor>0)
				lastCountColor--;
			moveToBackward(gameItems.size()-1, -1);
		}
	}
	
	static void deinitItems()
	{
		gameItems.removeAllElements();
	}
	
	/**
	 * Moves item pos forward by step and recursively pushes each following item that ends up
	 * closer than the minimum spacing. A sphere's rolling frame steps one way for a positive step
	 * and the other way for a non-positive one, wrapping within the imgBall frame count.
	 */
	static void moveToForward(int pos, int step)
	{
		GameItem currItem = (GameItem)gameItems.elementAt(pos);
		GameItem nextItem=null;
		if(pos+1<gameItems.size())
			nextItem = (GameItem)gameItems.elementAt(pos+1);
		currItem.itemPos += step;
		if(currItem.itemType==TYPE_SPHERE)
		{
			currItem.itemLastDir += (step>0?1:-1); 
			if(currItem.itemLastDir<0)
				currItem.itemLastDir=GamePlay.imgBall[0].length-1;
			if(currItem.itemLastDir>=GamePlay.imgBall[0].length)
				currItem.itemLastDir=0;
		}
		if(nextItem!=null)
		{
			int distance = (currItem.itemType==TYPE_SCARAB?radiusScarab:radiusSphere)+radiusSphere;
			int cDistance = 
				nextItem.itemPos-currItem.itemPos;
			if(distance>cDistance)
				moveToForward(pos+1, distance - cDistance);
		}
	}

	/**
	 * Mirror of moveToForward: moves item pos back by step and pushes the items before it. A
	 * negative step moves the item forward while still pushing the items behind apart, which
	 * initItems relies on.
	 */
	static void moveToBackward(int pos, int step)
	{
		GameItem currItem = (GameItem)gameItems.elementAt(pos);
		GameItem prevItem=null;
		if(pos-1>=0)
			prevItem = (GameItem)gameItems.elementAt(pos-1);

		currItem.itemPos -= step;

		if(currItem.itemType==TYPE_SPHERE)
		{
			currItem.itemLastDir += (step>0?1:-1); 
			if(currItem.itemLastDir<0)
				currItem.itemLastDir=GamePlay.imgBall[0].length-1;
			if(currItem.itemLastDir>=GamePlay.imgBall[0].length)
				currItem.itemLastDir=0;
		}

		if(prevItem!=null)
		{
			int distance = (prevItem.itemType==TYPE_SCARAB?radiusScarab:radiusSphere)+radiusSphere;
			int cDistance = 
				currItem.itemPos - prevItem.itemPos;
			if(distance>cDistance)
				moveToBackward(pos-1, distance - cDistance);
		}
	}
	
	/**
	 * Draws the chain, then the next five queued balls from the bottom-right corner leftward, with
	 * special balls shown as their bonus icons. It then draws the coin and advances the shared
	 * bonus animation, so drawing also advances animation state.
	 */
	static void drawAll(Graphics g)
	{
		// draw all elements
		for(int i=0;i<gameItems.size();i++)
		{
			GameItem currItem = (GameItem)gameItems.elementAt(i);
			currItem.draw(g); 
		}
		
		int i=0,ii=ScreenCanvas.width-2;
		for(;(i<bonusItems.size())&&(i<5);i++)
		{
			int img=-1;
			int color = (((GameItem)bonusItems.elementAt(i)).itemColor);
			switch(color)
			{
			case 7:
				img = GameItem.BONUS_COLOR;
				break;
			case 8:
				img = GameItem.BONUS_FIRE;
				break;
			case 9:
				img = GameItem.BONUS_BOMB;
				break;
			case 10:
				img = GameItem.BONUS_CLEAR;
				break;
			}
			if(img!=-1)
			{
				g.drawImage(GamePlay.imgBonus[img][iBonusAnim], 
						 ii, ScreenCanvas.height-1, Graphics.RIGHT|Graphics.BOTTOM);
				ii-=(GamePlay.imgBonus[img][iBonusAnim].getWidth()+2); 
			}
			else
			if((color>=0)&&(color<7))
			{
				g.drawImage(GamePlay.imgMiniBall[color], 
						 ii, ScreenCanvas.height+1-(GamePlay.iAddBarHeight>>1), Graphics.RIGHT|Graphics.VCENTER);
				ii-=(GamePlay.imgMiniBall[color].getWidth()+2); 
			}
		}
		
		drawCoin(g);
		
		iBonusAnim++;
		if(iBonusAnim>=GamePlay.imgBonus[0].length)
			iBonusAnim=0;
		
		if(fLastTime && !GamePlay.isSurvival)
		{
			Game.fontAlt.drawString(
				g, X.getProperty(lastLevelComplite?"gameOK" : "gameFAULT"),
					ScreenCanvas.width>>1, ScreenCanvas.height>>1, Graphics.BOTTOM|Graphics.HCENTER);
		}
	}
	
	/**
	 * Returns iMul/iDiv times the current default step, for example fpSetStep(1, 4) is a quarter
	 * of fpStepDefault.
	 */
	private static int fpSetStep(final int iMul, final int iDiv)
	{
		int fpRet = X.mul(X.intToFP(iMul), fpStepDefault);
		if(iDiv!=0||iDiv!=1)
			fpRet = X.div(fpRet, X.intToFP(iDiv));
		return fpRet; 
	}
	
	//process function with all color bonuses
	static boolean processAll()
	{
		// Effect speed follows the lead ball's progress: halfway along the track gives 20.
		int lastItemPos = ((GameItem)gameItems.elementAt(gameItems.size()-1)).itemPos;
		int maxItemPos = GamePlay.aTrackPoint.length;
		GameEffect.kernelSpeedAdd = lastItemPos * 40/maxItemPos; 
		if(GameEffect.kernelSpeedAdd<0)
			GameEffect.kernelSpeedAdd=0;
		
		// When idle, a gap between the scarab and the first sphere becomes a rollback of that
		// size, so the chain rolls back to close it.
		if(((gameItems.size()>1)&&(bonusToBackValue<=0))&&(iBulletState==BULLET_STATE_NONE))
		{
			GameItem tmpItem = (GameItem) gameItems.elementAt(0);
			GameItem tmpItemN = (GameItem) gameItems.elementAt(1);
			if(tmpItemN.itemPos-tmpItem.itemPos>(radiusScarab+radiusSphere))
				bonusToBackValue+=tmpItemN.itemPos-tmpItem.itemPos;
		}
		
		int minSpeedParam = (ScreenCanvas.width<ScreenCanvas.height?
				ScreenCanvas.width:ScreenCanvas.height); 
		
		// Base speed scales with difficulty and screen size: at difficulty 0 on a 176-pixel short
		// side it is 10/8 of a unit per frame. Survival mode adds a quarter.
		int fpStep = X.intToFP(10 - Game.iGameParamDifficulty) >> 3;
		fpStep = fpStep * minSpeedParam / 176;
		fpStepDefault = fpStep;
		if(GamePlay.isSurvival)
		{
			fpStep = fpStepDefault *5>>2;
			fpStepDefault = fpStep;
		}
		
		int onSurface = 1; //scarab
		for(int i=1;i<gameItems.size();i++)
		{
			GameItem tmpItem = (GameItem) gameItems.elementAt(i);
			
			if( (tmpItem.itemPos>0) && 
					(tmpItem.itemPos<GamePlay.aTrackPoint.length)
					&&!GamePlay.aTrackPoint[tmpItem.itemPos].underground
			)
				onSurface++;
		}
		// With fewer than six items and some of them still off-screen or underground, the chain
		// runs at double speed and any pause is cancelled.
		if((onSurface < gameItems.size()) && gameItems.size()<6)
		{
			bonusPauseValue=0;
			fpStep = fpSetStep(2,  1);
		}
		
		if(bonusToBackValue>0)
		{
			if(((GameItem)gameItems.elementAt(gameItems.size()-1)).itemPos<(radiusScarab<<2)) 
			{
				bonusToBackValue=0;
			}
			else
			{
				// Rollback speed depends on the distance left, measured against an eighth of the
				// track: on a 1024-point track (maxWay 128), 10 left gives 1x, 40 gives 2x, 50
				// gives 3x and 100 gives 4x.
				int maxWay = GamePlay.aTrackPoint.length>>3;
				if(bonusToBackValue<=0)
					fpStep = 0;
				else 
					if(bonusToBackValue<(maxWay>>3))
						fpStep = -fpSetStep(1, 1); 
					else 
						if(bonusToBackValue<(maxWay>>2))
							fpStep = -fpSetStep(2, 1) ; 
						else 
							if(bonusToBackValue<(maxWay>>1))
								fpStep = -fpSetStep(3, 1); 
							else 
								fpStep = -fpSetStep(4, 1); 
			}
		}
		else
		if(bonusPauseValue>0)
		{
			bonusPauseValue-=Z.TICK;
			fpStep=0;
		}	
		else
		{
			// Insertion and bomb delay freeze the chain. Otherwise it speeds up near the start:
			// below 1/4, 1/8 and 1/16 of the track it runs at 2x, 3x and 4x.
			if( (iBulletState==BULLET_STATE_INSERT)||
					(iBulletState==BULLET_STATE_BOOM_PROC) 
			) 
				fpStep = 0;
			else
			{
				GameItem tmpItem = (GameItem) gameItems.elementAt(gameItems.size()-1);
				int maxWay = GamePlay.aTrackPoint.length;
				fpStep = fpStepDefault;
				if(tmpItem.itemPos < (maxWay>>2))
					fpStep = fpSetStep(2, 1);
				if(tmpItem.itemPos < (maxWay>>3))
					fpStep = fpSetStep(3, 1);
				if(tmpItem.itemPos < (maxWay>>4))
					fpStep = fpSetStep(4, 1);
			}
		}

		// Limits the change in speed to a quarter of the default step per frame, so going from +1x
		// to -4x takes 20 frames.
		int maxA = fpSetStep(1, 4);
		int curA = (fpStep-fpStepLast);
		if(curA<-maxA)
		{
			curA=-maxA;
		}
		if(curA>maxA)
		{
			curA=maxA;
		}
		fpStep = fpStepLast + curA;
		fpStepLast = fpStep; 
			
		// Carries the fraction between frames: at 1.25 units per frame the integer steps go 1, 1,
		// 1, 2.
		int iStep = X.toInt(fpStepLastMod+fpStep);
		fpStepLastMod = fpStepLastMod+fpStep-X.intToFP(iStep);
		
		if(iBulletState!=BULLET_STATE_INSERT && iBulletState!=BULLET_STATE_BOOM_PROC)
		{
			if(iStep<0)
			{
				bonusTargetValue-=Z.TICK;
				if((gameItems.size()>1)&&(getLastBall(0)==0))
				{
				}
				// Backward motion moves the lead ball back and pushes the rest behind it; it also
				// reduces the rollback, which ends once the lead ball passes below zero.
				moveToBackward(gameItems.size()-1, -iStep);
				bonusToBackValue += iStep;
				{
					GameItem tmpItem = (GameItem)gameItems.elementAt(gameItems.size()-1);
					if(tmpItem.itemPos<0)
					{
						bonusToBackValue=0;
					}
				}
			}
			else 
			{
				moveToForward(0, iStep);
			}
		}
		
		// During the end-of-level phase input is cleared before gunProcess, so no shot or swap can
		// start.
		if(fLastTime)
		{
			X.KeyFire=false;
			X.SoftRight = false;
			X.SoftLeft = false;
		}
		
		gunProcess();
		processCoin();
		
		if(!fLastTime)
		{
			try
			{
			int cCnt=0;
			GameEffect.processAll();

			GameItem tmpItem = (GameItem) gameItems.elementAt(gameItems.size()-1);
			// The level ends when the lead ball passes the track end (a loss) or only the scarab
			// remains (a win). The end phase lasts 3000 for a win and 4000 for a loss.
			if((tmpItem.itemPos > GamePlay.aTrackPoint.length) 
							|| (gameItems.size()<2))
			{
				GameItem lastItem = (GameItem) gameItems.elementAt(0); 
				
				lastLevelComplite = gameItems.size()<2;
				lastTime=gameItems.size()<2?+1000 : 2000;
				lastTime += 2000;
				fLastTime = true;

				
				Coords tCoords = GamePlay.aTrackPoint[lastItem.itemPos<0?0: lastItem.itemPos];
				
				if(!tCoords.underground)
					GameEffect.addEffect(GameEffect.TYPE_BALL_BOOM, X.toInt(tCoords.x), X.toInt(tCoords.y), 0);

				if((gameItems.size()<2)&& !GamePlay.isSurvival)
				{
					cCnt=0;
					// A normal win scatters coin effects every 2*radiusSphere points from the
					// scarab to the track end, each with a lower cCnt value.
					for(int i=lastItem.itemPos<0?0: lastItem.itemPos;i<GamePlay.aTrackPoint.length;
						i+=radiusSphere<<1,cCnt--)
					{
						if(i<0)
							i=0;
						tCoords = GamePlay.aTrackPoint[i];
						if(!tCoords.underground)
							GameEffect.addEffect(GameEffect.TYPE_COINS, X.toInt(tCoords.x), X.toInt(tCoords.y), cCnt);
					}

					return false;
				}
				if((gameItems.size()<2)&& GamePlay.isSurvival)
				{
					lastTime = 0;
					
					// A survival win reverses the track array in place, and its zero timer lets
					// the end phase finish on the next frame.
					int j = GamePlay.aTrackPoint.length-1;
					for(int i=0;i<GamePlay.aTrackPoint.length>>1;i++,j--)
					{
						tCoords = GamePlay.aTrackPoint[i];
						GamePlay.aTrackPoint[i] = GamePlay.aTrackPoint[j];
						GamePlay.aTrackPoint[j] = tCoords;
					}
				}
				else
				if(gameItems.size()>1)
				{
					Game.sndPlay(Game.SND_FAULT, 1);
				}
			}
			}catch(Exception e){e.printStackTrace();};
		}
		else
		{
			// End phase: one lead ball per frame is removed with a star effect until only the
			// scarab is left.
			if(gameItems.size()>1)
			{
				GameItem tmpItem = (GameItem)gameItems.elementAt(gameItems.size()-1);
				if((tmpItem.itemPos>=0)&&(tmpItem.itemPos<GamePlay.aTrackPoint.length))
				{
					Coords tCoords = GamePlay.aTrackPoint[tmpItem.itemPos]; 
					if(!tCoords.underground)
						GameEffect.addEffect(GameEffect.TYPE_BALL_STAR_0+tmpItem.itemColor, X.toInt(tCoords.x), X.toInt(tCoords.y), 0);
				}
				gameItems.removeElementAt(gameItems.size()-1); 
			}
			
			lastTime-=Z.TICK;
			// While effects are still running, an expired timer is set back to 200, so true is
			// returned only after the effects finish and the chain is empty.
			if(GameEffect.processAll())
			{
				if(lastTime<0)
				{
					lastTime = 200;
				}
			}
			if(lastTime<0)
			{
				if(gameItems.size()>1)
				{
					//out
				}
				else
				{
					fLastTime=false;
					return true;
				}
			}
		}
		
	return false;
	}

}
