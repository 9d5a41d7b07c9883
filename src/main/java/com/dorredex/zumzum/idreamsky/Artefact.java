/*
 * Builds and animates a per-level artefact screen. initArtefact clears earlier state, repaints
 * GamePlay's shared background buffer, reads layout records from dataBin.pack and image parts from
 * artefact.pack, and then either paints the parts into that buffer or keeps them in static arrays.
 * drawArtefact paints the kept parts each frame at offsets from the centred origin
 * artefactX/artefactY, and processArtefact advances artefactTime, which drives blinking and
 * animation. All state is static and shared, so initArtefact must run before drawArtefact, and
 * deinitArtefact drops the loaded references. qVerifyURL checks the app's URL property against a
 * stored value and caches a numeric result in X.items.
 */
package com.dorredex.zumzum.idreamsky;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

class Artefact
{
	/**
	 * Per-frame heart offsets relative to artefactX/artefactY, one row per entry of heartImages.
	 */
	private static int[][] heartCoords;
	/**
	 * Offsets of parts that from level 27 on are redrawn every frame instead of being painted into
	 * the background.
	 */
	private static int[][] artUpCoords;

	private static Image[] artUpImages;
	private static Image[] heartImages;
	private static Image artefactImage = null; 
	/**
	 * Two-element x/y offset of artefactImage, taken from the last pair of an ar entry or, at
	 * level 34, from the end of herc_morfing.
	 */
	private static int artefactCoords[];
	/**
	 * Frame counter raised once per processArtefact; drawing uses artefactTime >> 1 as the
	 * animation step.
	 */
	private static int artefactTime = 0;
	/**
	 * Level as clamped by initArtefact to at most 34; the cheat keys raise it before the next
	 * clamp.
	 */
	private static int artefactLevel = 0;
	/**
	 * Size of the artefact area; -1 means the size record has not been read yet, which triggers
	 * the read in initArtefact.
	 */
	private static int artefactWidth = -1;
	private static int artefactHeight = -1;
	/**
	 * Top-left of the centred artefact area, added to every drawn offset.
	 */
	private static int artefactX = -1;
	private static int artefactY = -1;
	
	/**
	 * When false no artefact images are loaded and drawArtefact shows the page text instead.
	 */
	static boolean		isArtefactPresent = true;
	//-------------------------------------------------------------------------
	private static void initBGResult()
	{
		// Repaints the shared background with decor from gameBack.pack tinted by levelParam row 4,
		// creating the screen-sized buffer and its graphics on first use.
		GameImage gImage = new GameImage("gameBack.pack");
		gImage.setPalette(GamePlay.levelParam[4][0],GamePlay.levelParam[4][1],GamePlay.levelParam[4][2], false);
		if(GamePlay.imgBG == null)
		{
			GamePlay.imgBG = Image.createImage(ScreenCanvas.width, ScreenCanvas.height);
			GamePlay.gfxBG = GamePlay.imgBG.getGraphics();
		}
		GamePlay.createDecorBG(gImage,0,8);
		gImage = null;
		Z.sleepGC(10);
	}
	//-------------------------------------------------------------------------
	static void initArtefact(int level)
	{
		// Drops arrays from the previous level first so stale parts are never drawn for the new
		// one.
		deinitArtefact();
		
		Z.sleepGC(50); // give GC chance to do its work
		
		int newLevel = level;
		// Levels above 34 are clamped to 34, and the artefact image comes from the previous
		// level's entry: level 5 reads ar4 for the artefact and ar5 for the parts, while level 0
		// uses ar0 for both.
		if(newLevel > 34)
		{
			newLevel = 34;
		}
		int newLevelArt;
		if(newLevel > 0)
		{
			newLevelArt = newLevel - 1;
		}
		else
		{
			newLevelArt = newLevel;
		}
		
		artefactLevel = newLevel;
    	// Read once per run, since artefactWidth stays set after a successful read; >> 1 centres
    	// the area, e.g. screen width 240 and artefact width 200 give artefactX 20.
    	if(isArtefactPresent && artefactWidth == -1)
		{
    		ByteArrayInputStream is = new ByteArrayInputStream(X.getFileFromPack("dataBin.pack","size"));
    		DataInputStream dataIs = new DataInputStream(is);
    		try
    		{
	    		artefactWidth = dataIs.readShort();
	    		artefactHeight = dataIs.readShort();
	    		artefactX = (ScreenCanvas.width - artefactWidth) >> 1;
	    		artefactY = (ScreenCanvas.height - artefactHeight) >> 1;
    		}
    		catch (Exception e)
    		{
    			e.printStackTrace();
    		}
    		finally
    		{
    			try
    			{
    				dataIs.close();
    				is.close();
    				dataIs = null;
    				is = null;
    			}
    			catch (Exception e){}
    		}
		}
		// Loading progress is reported in steps: 0, 10 after the background, 101 at the end.
		Game.drawProgressBar(0);
		artefactTime = 0;
    	initBGResult();
		
		Z.sleepGC(50); // give GC chance to do its work
		Game.drawProgressBar(10);

		if(isArtefactPresent)
		{
			artefactImage = null;
			// load level image
			GameImage artImage = new GameImage("artefact.pack");
			
			// Levels 0 to 32 load a list of parts, 33 loads only the artefact image, and 34 relies
			// on the heart block below.
			if(newLevel <= 32)
			{			
				String[] strName = null;
				int[][] imgCoords = null;
	
				ByteArrayInputStream bais = new ByteArrayInputStream(X.getFileFromPack("dataBin.pack","ar"+newLevelArt));
				DataInputStream dis = new DataInputStream(bais);
				try
				{
					// An ar entry is a comma-separated list of image names followed by one x/y
					// short pair per name; the last name is the artefact itself.
					strName = X.SplitValue(dis.readUTF(), ',');
					imgCoords = new int[strName.length][2];
					for(int j = 0; j < strName.length; j++)
					{
						imgCoords[j][0] = dis.readShort();
						imgCoords[j][1] = dis.readShort();
					}
					artefactImage = artImage.getImage(strName[strName.length-1]);
					artefactCoords = imgCoords[strName.length-1];
				}
				catch (Exception e)
	    		{
	    			e.printStackTrace();
	    		}
	    		finally
	    		{
	    			try
	    			{
	    				dis.close();
	    				bais.close();
	    				dis =  null;
	    				bais = null;
	    			}
	    			catch (Exception e){}
	    		}            
	
				// The current level's entry lists the parts already earned and replaces the names
				// and coordinates read above.
				bais = new ByteArrayInputStream(X.getFileFromPack("dataBin.pack","ar"+newLevel));        
				if(bais != null)
				{
					dis = new DataInputStream(bais);
					try
					{
		                strName = X.SplitValue(dis.readUTF(), ',');
		                imgCoords = new int[strName.length][2];
		                for(int j = 0; j < strName.length; j++)
		                {
		                		imgCoords[j][0] = dis.readShort();
		                		imgCoords[j][1] = dis.readShort();
		                }
					}
			        catch(Exception e)
			        {
			        		e.printStackTrace();
			        }
					finally
					{
		    			try
		    			{
		    				dis.close();
		    				bais.close();
		    				dis = null;
		    				bais =null;
		    			}
		    			catch (Exception e){}					
					}
				}
	
				if(strName != null && imgCoords != null )
				{
					// Below level 27 the parts are painted once into the background buffer; from
					// 27 on they go to artUpImages and are drawn every frame, on top of the heart
					// animation.
					if (newLevel < 27)
					{
						for(int i = 0; i <  strName.length ; i++)
						{
							Image imgNote = artImage.getImage(strName[i]);
							GamePlay.gfxBG.drawImage(imgNote, imgCoords[i][0]+ artefactX ,  imgCoords[i][1] + artefactY, 20);
						}
					}
					else
					{
		        		artUpCoords = imgCoords;
		        		artUpImages = new Image[strName.length];

		        		for(int i = 0; i <  strName.length ; i++)
						{
		        			artUpImages[i] = artImage.getImage(strName[i]);
						}
					}
				}
	            
				// At level 0 the artefact is painted into the background at once and the reference
				// cleared, so drawArtefact never blinks it.
				if(newLevel == 0)
				{
					artefactImage = artImage.getImage(strName[strName.length-1]);
					GamePlay.gfxBG.drawImage(artefactImage, imgCoords[strName.length-1][0]+ artefactX ,  imgCoords[strName.length-1][1] + artefactY, 20);
					artefactImage = null;
				}
			}
			else if(newLevel == 33)
			{
				// Level 33 reads ar32 as a single name and one coordinate pair, giving only the
				// artefact image.
				ByteArrayInputStream bais = new ByteArrayInputStream(X.getFileFromPack("dataBin.pack","ar"+newLevelArt));
				DataInputStream dis = new DataInputStream(bais);
				try
				{
					artefactCoords = new int[2];
					artefactImage = artImage.getImage(dis.readUTF());
					artefactCoords[0] = dis.readShort();
					artefactCoords[1] = dis.readShort();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					try
					{
						dis.close();
						bais.close();
						dis =  null;
						bais = null;
					}
					catch (Exception e){}
				}
			}
			
			// Levels 28 to 34 add a heart animation; GamePlay's game graphics are released before
			// it is loaded.
			if(newLevel > 27 && newLevel < 35)
			{
				GamePlay.deinitGameGFX();
				if(newLevel < 34)
				{
					// Below 34 the heart loops over four slots, the fourth reusing frame 1, so the
					// cycle shows frames 0, 1, 2, 1.
					heartImages = new Image[4];
					heartCoords = new int[4][2];
					heartImages[0] = artImage.getImage("arAni0");
					heartImages[1] = artImage.getImage("arAni1");
					heartImages[2] = artImage.getImage("arAni2");
					heartImages[3] = heartImages[1];
				}
				else
				{
					// At 34 the heart plays once through every arAni frame and arEnd is shown
					// afterwards.
					heartImages = artImage.getFrames("arAni");
					heartCoords = new int[heartImages.length][2];
					artefactImage = artImage.getImage("arEnd");
				}
	
				Z.sleepGC(10); // give GC chance to do its work
				
				ByteArrayInputStream is =  new ByteArrayInputStream(X.getFileFromPack("dataBin.pack",(newLevel < 34) ? "herc" : "herc_morfing"));
				DataInputStream dataIs = new DataInputStream(is);
				try
				{
					// herc holds three coordinate pairs; herc_morfing holds one pair per frame
					// followed by the arEnd position.
					for(int i= 0;i<((newLevel < 34) ? 3 : heartImages.length);i++)
					{
						heartCoords[i][0] = dataIs.readShort();
						heartCoords[i][1] = dataIs.readShort();
					}
					if(newLevel < 34)
					{
						heartImages[3] = heartImages[1];
						heartCoords[3] = heartCoords[1];
					}
					else
					{
						artefactCoords = new int[2];
						artefactCoords[0] = dataIs.readShort();
						artefactCoords[1] = dataIs.readShort();
					}
				}
				catch(Exception ee)
				{
					ee.printStackTrace();
				}
				finally
				{
					try
					{
						dataIs.close();
						is.close();
						dataIs = null;
						is = null;
					}
					catch (Exception e){}
				}
			}
		}
		Game.drawProgressBar(101);
		artefactTime = 0;		
		X.releaseAll();
	}
	// -------------------------------------------------------------------------
	static void deinitArtefact()
	{
		// Clears every loaded image and coordinate array; artefactWidth and the centred origin are
		// kept for the next init.
		artefactImage = null; 
		artefactCoords = null;
		
		artUpImages = null;
		artUpCoords = null;

		heartImages = null; 
		heartCoords = null;
		Z.sleepGC(50); // give GC chance to do its work
	}
	// -------------------------------------------------------------------------
	static void drawArtefact(Graphics g)
	{
		if(isArtefactPresent)
		{
			// At level 34 frame artefactTime/2 plays until the frames run out, e.g. 6 frames last
			// 12 ticks, after which arEnd stays drawn.
			if(heartImages != null && artefactLevel >= 34)
			{
				int ani = artefactTime >> 1;
				if(ani < heartImages.length)
				{
					if(heartImages[ani] != null)
					{
						g.drawImage(heartImages[ani], heartCoords[ani][0] + artefactX, heartCoords[ani][1] + artefactY, 20);
					}
				}
				else if(artefactImage != null)
				{
					g.drawImage(artefactImage, artefactCoords[0] + artefactX, artefactCoords[1] + artefactY, 20);
				}
			}
			else
			{
				if(heartImages != null)
				{
					// Other levels loop the four heart slots, each shown for two ticks.
					int ani = (artefactTime >> 1) % 4;
					if(heartImages[ani] != null)
					{
						g.drawImage(heartImages[ani], heartCoords[ani][0] + artefactX, heartCoords[ani][1] + artefactY, 20);
					}
				}

				if(artUpImages != null)
				{
					for(int i = 0; i < artUpImages.length; i++)
	        			g.drawImage(artUpImages[i], artUpCoords[i][0] + artefactX, artUpCoords[i][1] + artefactY, 20);
				}
				
				// The artefact blinks five ticks on and five off and stops for good when
				// artefactTime reaches 50, so it shows five times.
				if(artefactImage != null && (artefactTime % 10) < 5 && artefactTime < 50)
				{
					g.drawImage(artefactImage, artefactCoords[0] + artefactX, artefactCoords[1] + artefactY, 20);
				}
			}
		}
		else
		{
			// Without artefact data, the strPage text and the level number are drawn at the screen
			// centre.
			Game.fontAlt.drawString(g,X.getProperty("strPage")+" "+artefactLevel, ScreenCanvas.width>>1, ScreenCanvas.height>>1, 65);
		}
	}
	// -------------------------------------------------------------------------
	static void processArtefact()
	{
		// Pound adds one level and star adds five; each reloads through initArtefact, which clamps
		// the level, and clearing the flag makes one press count once.
		artefactTime++;
        if(X.isCheatOn)
        {
        	if(X.KeyPound)
        	{
        		X.KeyPound = false;
        		artefactLevel++;
        		initArtefact(artefactLevel);
        		artefactTime = 0;
        	}
        	if(X.KeyStar)
        	{
        		X.KeyStar = false;
        		artefactLevel += 5;
        		initArtefact(artefactLevel);
        		artefactTime = 0;
        	}
        }
	}
    //-------------------------------------------------------------------------
    static int qVerifyURL()
    {
    	Z z = Z.self;
    	Hashtable items = X.items;
    	String name = "LRU";
    	// The random delay is the fallback result, returned when no match is found; if any step
    	// throws it is returned without being cached.
    	int randomPart = X.scrPer3;
    	int savedRND = X.getRandomDelay();
    	int result = savedRND;
    	try
    	{
            int stop = 0;
    		String appName = (new String(X.str_b8JarURL));
    		String url = MIDlet.getAppProperty(appName);
    		String etalon = X.getProperty(name);
    		// The stored property is converted from hex using scrPer3 and compared with a
    		// reference string; on a mismatch the host part of the URL is checked against each
    		// $-separated name.
    		etalon = new String(X.hexToBytes(etalon,randomPart,false));
    		boolean isCorrect = etalon.equals(new String(X.str_bbFileSlash));
    		if(!isCorrect && url.startsWith(new String(X.str_httpSlash)))
    		{
    			if(url.startsWith(new String(X.str_httpSlash)))
    				url = url.substring(X.str_httpSlash.length);
    			if(url.startsWith(new String(X.str_httpsSlash)))
    				url = url.substring(X.str_httpsSlash.length);
    			
    			String[] urlSplit = X.SplitValue(url, '/');
    			String[] names = X.SplitValue(etalon, '$');
    			for(int i=0; i<names.length; i++)
    				if(urlSplit[0].indexOf(names[i]) >= 0)
    				{
    					isCorrect = true;
    					break;
    				}
    		}
  			// Each URL character is ANDed with the property name's characters, cycling through
  			// them, and stop counts the zero results.
  			byte[] result0 = new byte[url.length()];
  			int j = 0;
  			for(int i=0; i<result0.length;i++)
  			{
  				if(j>=appName.length())
  					j=0;
  				result0[i] = (byte) (url.charAt(i) & appName.charAt(j));
  				if((int)result0[i] ==0)
  					stop++;
  				j++;
  			}
        	// A match makes the result negative, e.g. name length 10, 3 zeros and random value 7
        	// give -(10*3) - 7 = -37.
        	if(isCorrect)
        		result = -(appName.length()*stop) - savedRND;
        		
    		// The result is cached as a string in X.items under the property name.
    		items.put(appName,""+result);
    		return result;
    	} 
    	catch (Exception e)
    	{
    	}
    	return result;
    }
    //-------------------------------------------------------------------------
}
