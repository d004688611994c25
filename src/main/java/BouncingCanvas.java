/*
 * Runs a side-view game in which a bouncing character moves through a tile map. The constructor
 * cuts character frames, digits and tiles out of resource images. LoadLevel fills the map from a
 * per-level resource, and paint draws that map scrolled around the character, with a status bar
 * below it. A SystemThread worker runs each phase (death fade, play ticks, end screen) and changes
 * the canvas's package fields directly, while the key callbacks set UserKey and clear the pause
 * flags that the worker spin-waits on. State changes go through the synchronized gameEvent, and
 * saveGame and loadGame turn the running state into bytes and back.
 */
import com.jalderia.nokiacolor.BSCanvas;
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BouncingCanvas extends BSCanvas
{
	public BouncingCanvas ()
	{
		try
		{
			// Sounds are indexed by use: 0 plays when a death starts, 1 when level 15 is finished,
			// 2 when any other level is finished, and 3 on each coin pickup.
			Sounds[0] = new Sound(loadSound("/Burst1.snd"),Sound.FORMAT_TONE);
			Sounds[1] = new Sound(loadSound("/GamesComplete1.snd"),Sound.FORMAT_TONE);
			Sounds[2] = new Sound(loadSound("/LevelComplete1.snd"),Sound.FORMAT_TONE);
			Sounds[3] = new Sound(loadSound("/Coin1.snd"),Sound.FORMAT_TONE);

			Character = new Image[11];
			
			for(int i=0;i<Character.length;i++)
			{
				Character[i] = loadImage("/c"+i+".png");
			}
		
			Numbers = new Image[10];
			// The status bar strip holds ten 6-pixel digits at x 0-59 and the 64-pixel options
			// graphic from x 60. Each slice is cut by drawing the strip at a negative offset into
			// a small blank image.
			Image statusBar = loadImage("/StatusBar.png");
			Options = Image.createImage(64,16);
			Options.getGraphics().drawImage(statusBar, -60, 0, Graphics.TOP|Graphics.LEFT);
		
			for(int i=0;i<10;i++) 
			{
				Numbers[i] = Image.createImage(6, 16);
				Numbers[i].getGraphics().drawImage(statusBar, -(i*6), 0, Graphics.TOP|Graphics.LEFT);
			}
		
			Heart = loadImage("/heart.png");
			SuperBounceIcon = loadImage("/SBounce.png");
		
		
			Image tileSheet = loadImage("/TileSet.png");
			// TileSet is indexed by tile code, then by animation frame. Tile 8, the coin, gets its
			// four-frame row before the loop, so the loop fills its frame 0. Frames 1-3 come from
			// sheet cells 21-23, which lie past the 21 single-frame tiles.
			TileSet = new Image[21][1];
			
			TileSet[8] = new Image[4];
			
			for(int i=0;i<TileSet.length;i++)
			{
				TileSet[i][0] = getTile(tileSheet, i);
			}
			
			TileSet[8][1] = getTile(tileSheet, 21);
			TileSet[8][2] = getTile(tileSheet, 22);
			TileSet[8][3] = getTile(tileSheet, 23);

			// Registers cheat code 0, which keyPressed checks while the game is paused.
			addCheatSequence(0, new int[]{KEY_NUM1, KEY_NUM2, KEY_NUM8, KEY_NUM7, KEY_NUM6}); //12876
		}
		catch(Exception e)
		{}
		
		// These are computed outside the try, so they are set even when a failed load skips the
		// remaining loads.
		HalfWidth = getWidth()/2;
		HalfHeight = getHeight()/2;
	}
	
	/**
	 * Cuts one cell from a sheet laid out with six 12x12 cells per row, read left to right and
	 * then down. For index 21, the column is 21%6=3 and the row is 21/6=3, so the sheet is drawn
	 * at (-36,-36) and only that cell lands inside the 12x12 result.
	 */
	public Image getTile(Image tileSheet, int index)
	{
		int x = -(index%6*12);
		int y = -(index/6*12);
		Image tile = Image.createImage(12,12);
		tile.getGraphics().drawImage(tileSheet, x, y, Graphics.TOP|Graphics.LEFT);
		return tile;
	}

	/**
	 * Expects the resource to start with a big-endian short length, followed by that many tone
	 * bytes. A missing resource, short data or a negative length is caught; a message is printed
	 * and null is returned.
	 */
	public byte[] loadSound(String filename) 
	{
		try
		{
		DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(filename));
		byte[] b = new byte[dis.readShort()];
		
		for(int i=0;i<b.length;i++)
		{
			b[i] = dis.readByte();
		}
		
		dis.close();
		
		return b;
		}
		catch(Exception e)
		{
			System.out.println("problem");
			return null;
		}
	}
	
	/**
	 * Reads the image through this class's resources, as loadSound does. MicroEmulator's
	 * Image.createImage(String) finds no resource before the MIDlet is constructed, and this canvas
	 * is made before it.
	 */
	public Image loadImage(String filename) throws IOException
	{
		// Decodes the whole resource as one image. Any read or decode failure propagates, and in
		// the constructor that ends the remaining loading.
		byte[] data = readResource(filename);
		return Image.createImage(data, 0, data.length);
	}

	public void addCheatSequence(int code, int[]keys)
	{
		// Each entry is a two-row array: row 0 holds only the code to return, and row 1 holds the
		// key codes in order.
		cheatSequences.addElement(new int[][]{{code},keys});
	}

	/**
	 * Records keyCode, then returns the code of the first sequence that equals the oldest entries
	 * of the history, or -1. A sequence is only tested once the history is at least as long as it.
	 * A match clears the history and ends the scan by pushing i past the end.
	 */
	protected int getCheat(int keyCode)
	{
		int correct = -1;

		keyHistory.addElement(new Integer(keyCode));
		
		// The history is copied into an array so entries can be compared by position.
		Integer[] keys = new Integer[keyHistory.size()];
		keyHistory.copyInto(keys);

		for(int i=0; i<cheatSequences.size(); i++) 
		{
			int[][] sequence = (int[][])cheatSequences.elementAt(i);

			if(sequence[1].length<=keys.length) 
			{
				correct = sequence[0][0];

				for(int j=0; j<sequence[1].length; j++) 
				{
					// Any mismatch leaves correct at -1 for this sequence, though the remaining
					// keys are still compared.
					if (sequence[1][j]!=keys[j].intValue()) 
					{
						correct = -1;
					}	
				}

				if(correct != -1) 
				{
					keyHistory.removeAllElements();
					i = cheatSequences.size();
				}
			}
		}

		// After a check the history is trimmed to maxCheatLength-1 entries. With maxCheatLength 5, a
		// five-key sequence is compared with exactly the last five presses, and sequences longer
		// than maxCheatLength can never match.
		if(keyHistory.size() >= maxCheatLength)
		{
			keyHistory.removeElementAt(0);
		}

		return correct;
	}

	/**
	 * Reads the resource named by the level number alone; for example, Level 3 opens "/3". The
	 * layout is an int row count, an int column count, the tile bytes row by row, then the start
	 * tile's column and row, which are scaled by 12 to pixels. The bonus is reset to 500 first. On
	 * a read failure the exception is dropped, and map is left either as before or newly sized and
	 * partly filled.
	 */
	public void LoadLevel()
	{
		try
		{
			bonus = 500;
			DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("/"+Level));

			// Array dimensions are evaluated left to right, so the first int is the row count and
			// the second the column count.
			map = new byte[dis.readInt()][dis.readInt()];

			for(int y=0;y<map.length;y++)
			{
				for(int x=0;x<map[y].length;x++)
				{
					map[y][x] = dis.readByte();
				}
			}

			UserX = dis.readInt()*12;
			UserY = dis.readInt()*12;

			dis.close();

		}
		catch(Exception e)
		{

		}
	}

	/**
	 * Resets all per-game state to level 0 and shows the canvas. difficulty indexes healthStart,
	 * so it must be 0-2. levelStartPause makes the game thread wait on the level-start screen
	 * until a key is pressed.
	 */
	public void startGame(int difficulty, Gauge progressBar)
	{
		if(paused)
		{
			commandListener.commandAction(resetPause, this);
		}

		DeathFlag = false;
		Level = 0;
		XMove=0;
		YMove=0;
		Frame=0;
		UserKey=-1;
		UserX=24;
		UserY=24;
		score=0;
		Lives = 3;

		// Adding zero only rebuilds the padded score text, here "000000", which paint reads.
		modifyScore(0);

		this.difficulty = difficulty;
		Health = healthStart[difficulty];
		SuperBounce = false;

		// LoadLevel replaces the 24,24 start with the level's own start tile and sets bonus to
		// 500, which modifyBonus(0) then formats as "0500".
		LoadLevel();

		modifyBonus(0);

		levelStartPause = true;
		levelEndPause=false;

		gameEnded = false;
		gameEndedText = false;

		commandListener.commandAction(DISPLAY_CANVAS, this);
	}

	public void nextLevel(Gauge progressBar)
	{
	}

	/**
	 * Writes, in order: byte level, int x, int y, byte lives, int score, int bonus, byte
	 * difficulty, byte health, byte frame, int x speed, int y speed, int coin count, then a y byte
	 * and an x byte for each remaining coin. Only coins are recorded from the map. Returns null if
	 * writing fails.
	 */
	public byte[] saveGame(Gauge progressBar)
	{
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			dos.writeByte(Level);
			dos.writeInt(UserX);
			dos.writeInt(UserY);
			dos.writeByte(Lives);
			dos.writeInt(score);
			dos.writeInt(bonus);
			dos.writeByte(difficulty);
			dos.writeByte(Health);
			dos.writeByte(Frame);
			dos.writeInt(XMove);
			dos.writeInt(YMove);

			Vector v = new Vector();

			for(int y=0;y<map.length;y++)
			{
				for(int x=0;x<map[y].length;x++)
				{
					// Tile code 8 is an uncollected coin; collected tiles become 20.
					if(map[y][x]==8)
					{
						v.addElement(new byte[]{(byte)y,(byte)x});
					}
				}
			}

			dos.writeInt(v.size()); //how many coins are still on the map?

			for(int a=0;a<v.size();a++) //save the map positions of the coins not yet collected
			{
				byte[]temp = (byte[])v.elementAt(a);
				dos.writeByte(temp[0]); //y
				dos.writeByte(temp[1]); //x
			}

			baos.flush();
			baos.close();

			return baos.toByteArray();
		}
		catch(Exception e)
		{
			return null;
		}
	}

	/**
	 * Reads the layout written by saveGame, in the same order. LoadLevel must run straight after
	 * the level byte, because it resets the map, position and bonus, and the saved values then
	 * overwrite them. Every coin of the fresh map is cleared to 20, and only the saved coin cells
	 * are set back to 8. So collected coins stay gone, while other pickups come back as in the
	 * level resource. The canvas is shown even when reading fails.
	 */
	public void loadGame(byte[] bytes, Gauge progressBar)
	{
		try
		{
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));

			Level = dis.readByte();

			LoadLevel();
			
			UserX = dis.readInt();
			UserY = dis.readInt();
			Lives = dis.readByte();
			score = dis.readInt();
			bonus = dis.readInt();
			difficulty = dis.readByte();
			Health = dis.readByte();
			Frame = dis.readByte();
			XMove = dis.readInt();
			YMove = dis.readInt();

			for(int y=0;y<map.length;y++) for(int x=0;x<map[y].length;x++) if(map[y][x]==8) map[y][x]=20;

			int coins = dis.readInt();

			for(int a=0;a<coins;a++)
			{
				map[dis.readByte()][dis.readByte()] = 8; //map y and x
			}

			levelEndPause = false;
			levelStartPause = false;

			gameEnded = false;
			gameEndedText = false;
			
			if(paused)
			{
				commandListener.commandAction(resetPause, this);
			}

			modifyScore(0);
			modifyBonus(0);

			dis.close();
		}
		catch(Exception e)
		{
			System.out.println(e.toString());
		}

		commandListener.commandAction(DISPLAY_CANVAS, this);
	}


	/**
	 * Sent to the command listener whenever a game starts or loads while paused.
	 */
	public Command resetPause = new Command("a",Command.SCREEN,1);
	
	/**
	 * A new thread is made only when none exists or the last one was told to stop. It spins on
	 * FirstMove first, so play resumes only after the next key press.
	 */
	protected void showNotify() 
	{
		FirstMove = true; //waits until a key has been pressed
		if (GameThread == null || GameThread.DieNow) GameThread = new SystemThread(this);
	}

	/**
	 * The thread stops at its next check of DieNow, which its death and play loops make once per
	 * tick.
	 */
	protected void hideNotify() 
	{
		if (GameThread != null)
		{
			GameThread.DieNow = true;
		}
	}

	/**
	 * Any key ends the first-move wait and both level pauses. After the game-over text, a key
	 * reports GAME_ENDED. The right soft key returns to the menu. While paused, keys feed the
	 * cheat check, and cheat 0 adds a life up to 9. Otherwise LEFT, RIGHT and UP set UserKey to 0,
	 * 1 and 2, and other actions leave it unchanged.
	 */
	protected void keyPressed(int keyCode) 
	{
		FirstMove = false;
		levelStartPause = false;
		levelEndPause = false;

		if(gameEndedText)
		{
			gameEnded = false;
			gameEndedText = false;
			commandListener.commandAction(GAME_ENDED, this);
			return;
		}

		if(keyCode==KEY_OPTIONS) //right soft key
		{
			gameEvent(1);
			return;
		}

		if(paused)
		{
			int cheat=getCheat(keyCode);

			if(cheat==0)
			{
				Lives++;
				if(Lives>9) Lives = 9;
			}

			gameEvent(-1);
			return;
		}

		int gameAction = getGameAction(keyCode);
		if (gameAction == LEFT) UserKey = 0;
		else if (gameAction == RIGHT) UserKey = 1;
		else if (gameAction == UP) UserKey = 2;
	}

	/**
	 * Any release clears the held direction, even if another key is still down.
	 */
	protected void keyReleased(int keyCode) 
	{
		UserKey = -1;
	}

	/**
	 * Handles state changes and is synchronized so the key thread and the game threads do not
	 * interleave them. The types are -1 repaint, 0 start death, 1 menu, 2 lose a life, 3 next
	 * level and 4 report game over.
	 */
	private synchronized void gameEvent(int type)
	{
		if(type==-1)
		{
			repaint();
		}
		if(type==0) //start death animation
		{
			playSound(Sounds[0]);

			DeathFlag = true;

			// The calling thread has already set its own DieNow and returns. This new thread finds
			// DeathFlag set and runs the death fade.
			GameThread = new SystemThread(this);
		}
		if(type==1) //return to menu
		{
			commandListener.commandAction(DISPLAY_MENU, this);
		}
		if(type==2) //lose one life
		{
			DeathFlag = false;

			Lives --;
			// With no lives left, the replacement thread takes its Lives==0 branch: it shows the
			// last death frame for three seconds, then raises type 4.
			if(Lives==0)
			{
				GameThread.DieNow = true;
				GameThread = new SystemThread(this);
			}
			else
			{
				// LoadLevel resets bonus to 500, so the earned bonus is saved and put back across
				// the death. The thread that called this then leaves its death loop, since
				// DeathFlag is now false, and carries on playing.
				int hold = bonus;
				Health = healthStart[difficulty];
				XMove = 0;
				YMove = 0;
				Frame = 0;
				UserKey = -1;
				LoadLevel();
				bonus = hold;
				modifyBonus(0);
			}
		}
		if(type==3) //next level
		{
			Level++;
			if(Level==16) //final level is 15
			{
				// Finishing level 15 adds 100 per life per difficulty step; for example, 3 lives
				// at difficulty 2 give 3*3*100 = 900. The new thread sees gameEnded and shows the
				// end picture.
				score += Lives*(difficulty+1)*100;
				GameThread.DieNow = true;

				gameEnded = true;

				GameThread = new SystemThread(this);
			}
			else LoadLevel();
		}
		if(type==4)
		{
			commandListener.commandAction(GAME_ENDED, this);
		}
	}

	/**
	 * Adds value, then left-pads with zeros to at least six digits; for example, 1234 becomes
	 * "001234". paint draws each character as a digit image.
	 */
	public void modifyScore(int value)
	{
		score += value;
		PlayerScoreString = ""+score;
		while(PlayerScoreString.length()<6) PlayerScoreString = "0"+PlayerScoreString;
	}
	/**
	 * Bonus never goes below zero, and it is padded to four digits; for example, 5 becomes "0005".
	 */
	public void modifyBonus(int value)
	{
		bonus += value;
		if(bonus<0) bonus =0;
		PlayerBonusString = ""+bonus;
		while(PlayerBonusString.length()<4) PlayerBonusString = "0"+PlayerBonusString;
	}

	/**
	 * Draws, in priority order, the game-over text, the end picture or the play view. In the play
	 * view the character stays at screen centre and the map is shifted against UserX and UserY.
	 * Only tiles on screen are visited, and codes 20 and above are skipped, so cleared cells show
	 * the background.
	 */
	public void paint(Graphics g) 
	{
		if(gameEndedText)
		{
			g.setFont(getFont(langA[5]));
			drawText(g,langT[5],HalfWidth,HalfHeight);
			g.setFont(getFont(langA[3]));
			drawText(g,langT[3],HalfWidth,2);
			return;
		}

		if(gameEnded)
		{
			try
			{
				g.drawImage(Image.createImage("/end.png"), 0, 0, Graphics.TOP|Graphics.LEFT);
			}
			catch(Exception e)
			{}
			return;
		}

		int UserScreenX, UserScreenY;

		g.setColor(BackGroundColor);          // set the background color to light blue
		g.fillRect(0, 0, getWidth(), getHeight());
		// The clip keeps map tiles out of the bottom 16 pixels, which the status bar uses.
		g.setClip(0,0,getWidth(),getHeight()-16);

		UserScreenX = -UserX+HalfWidth;
		UserScreenY = -UserY+HalfHeight;

		// These give the visible tile range. With UserX 24 and HalfWidth 64, x1 = -40/12 = -3,
		// clamped to 0, and x2 = 88/12+1 = 8, clamped to the map width.
		int x1 = (UserX-HalfWidth)/12; if(x1<0) x1=0;
		int y1 = (UserY-HalfHeight)/12; if(y1<0) y1=0;
		
		int x2 = (UserX+HalfWidth)/12+1; if(x2>map[0].length) x2=map[0].length;
		int y2 = (UserY+HalfHeight)/12+1; if(y2>map.length) y2=map.length;
		int tiletoplot;
		
		for(int y=y1;y<y2;y++)
		{
			for(int x=x1;x<x2;x++)
			{
				// Only the coin animates, using CoinFrame 0-3 from its four-frame row; all other
				// tiles use frame 0.
				if(map[y][x]==8) tiletoplot = CoinFrame; else tiletoplot = 0;
				
				if(map[y][x]<20) g.drawImage(TileSet[map[y][x]][tiletoplot], UserScreenX+x*12, UserScreenY+y*12, Graphics.TOP|Graphics.LEFT);
			}
		}

		g.drawImage(Character[Frame],HalfWidth,HalfHeight,Graphics.HCENTER|Graphics.VCENTER);

		g.setClip(0,0,getWidth(),getHeight());
		g.setColor(0);
		g.fillRect(0,getHeight()-16,getWidth(),16);
		// Status bar layout: score digits every 7 pixels from x 0, a white divider at 42, bonus
		// digits from 45, the heart at 73, the lives digit at 89 and a 12-pixel health square at
		// 97.
		g.drawImage(Options,getWidth()-64,getHeight()-16,Graphics.TOP|Graphics.LEFT);

		for(int a=0;a<PlayerScoreString.length();a++)
		{
			// Subtracting 48, the code of '0', turns each digit character into an index into
			// Numbers.
			g.drawImage(Numbers[PlayerScoreString.charAt(a)-48],a*7,getHeight()-16,Graphics.TOP|Graphics.LEFT);
		}

		g.setColor(0xffffff);

		g.fillRect(42,getHeight()-16,2,16);

		for(int a=0;a<PlayerBonusString.length();a++)
		{
			g.drawImage(Numbers[PlayerBonusString.charAt(a)-48],a*7+45,getHeight()-16,Graphics.TOP|Graphics.LEFT);
		}

		g.drawImage(Heart,73,getHeight()-16,Graphics.TOP|Graphics.LEFT);
		g.drawImage(Numbers[Lives],89,getHeight()-16,Graphics.TOP|Graphics.LEFT);

		// Health 0-3 selects black, red, amber or green.
		g.setColor(healthCols[Health]);
		g.fillRect(97,getHeight()-14,12,12);

		if(Lives==0)
		{
			g.setFont(getFont(langA[4]));
			drawText(g,langT[4],HalfWidth,HalfHeight);
		}

		if(paused)
		{
			g.setFont(getFont(langA[0]));
			drawText(g,langT[0],HalfWidth,HalfHeight);
		}

		if(levelStartPause)
		{
			g.setFont(getFont(langA[1]));
			// Level is zero-based, so level 0 is shown as 1.
			drawText(g,langT[1]+(Level+1),HalfWidth,HalfHeight);
			g.setFont(getFont(langA[3]));
			drawText(g,langT[3],HalfWidth,2);
		}
		if(levelEndPause)
		{
			g.setFont(getFont(langA[2]));
			drawText(g,langT[2],HalfWidth,HalfHeight);
			g.setFont(getFont(langA[3]));
			drawText(g,langT[3],HalfWidth,2);
		}

	}
	
	/**
	 * Draws text centred on x with its top at y, in the background colour over a black rounded box
	 * sized from the current font, so callers set the font first.
	 */
	public void drawText(Graphics g,String text,int x,int y)
	{
		g.setColor(0);
		Font f = g.getFont();
		int Width = f.stringWidth(text);
		int Height = f.getHeight();
		g.fillRoundRect(x-Width/2-2,y-3,Width+1,Height+1,6,6);
		g.setColor(BackGroundColor);
		g.drawString(text,x,y,Graphics.HCENTER|Graphics.TOP);
	}

	private int[] healthCols = {0, 0xff0000, 0xffc600, 0x00ff00};
	/**
	 * Starting health by difficulty 0-2: difficulty 0 starts with 3, and difficulty 2 with 1.
	 */
	private int[] healthStart = new int[]{3,2,1};

	/**
	 * Cap in pixels per tick on both speeds, applied after gravity and friction at the end of each
	 * tick.
	 */
	private static final int SPEEDLIMIT = 17;

	private Image[] Character;
	private Image[] Numbers;
	private Image Options, Heart;
	private Image[][] TileSet;
	
	private Image SuperBounceIcon;
	private Image SpikedBall;

	private int HalfWidth;
	private int HalfHeight;
	
	/**
	 * Coin animation frame, which advances once per play tick and wraps after 3.
	 */
	private int CoinFrame = 0;

	/**
	 * The current worker thread. It is replaced on each death, on losing the last life and after
	 * the last level, and restarted by showNotify.
	 */
	private SystemThread GameThread;

	/**
	 * Volatile because the game thread spin-waits on it while the key thread clears it.
	 */
	private volatile boolean FirstMove;

	int BackGroundColor = 0x00e4ff;
	int Health;
	int UserKey; //Used to store key input from the user
	int UserX, UserY; //What location is the character on the background layout
	int Frame; //What frame of the character to display (0-7 rolling, 8-10 death fade)
	int XMove, YMove; //How fast to move the character
	int Lives;
	int Level;
	/**
	 * A worker that starts itself when built and picks one mode as run begins: end picture, final
	 * death frame, or death fade followed by play. DieNow is its stop flag, checked once per tick.
	 */
	private static class SystemThread extends Thread
	{
		public boolean DieNow;
		private final BouncingCanvas canvas;
		public SystemThread(BouncingCanvas c)
		{
			canvas = c;
			DieNow = false;

			start();
		}
		public void run()
		{
			int Speed, Dir;
			
			if(canvas.gameEnded)
			{
				try
				{
					canvas.gameEvent(-1);
					sleep(3000);
				}
				catch(Exception e)
				{}

				canvas.gameEndedText = true;
				canvas.gameEvent(-1);
				DieNow = true;
				return;
			}

			// Spins until keyPressed clears FirstMove.
			while(canvas.FirstMove)
			{}

			if(canvas.Lives==0)
			{
				// The death loop raised Frame to 11 before the last life was lost; stepping back
				// gives 10, the last character image.
				canvas.Frame--; //step back to the last death frame

				canvas.gameEvent(-1);

				try
				{
					sleep(3000);
				}
				catch(Exception e)
				{}

				DieNow = true;

				canvas.gameEvent(4);

				return;
			}
			
			// Death fade: the first tick jumps to frame 8, then frames 9 and 10 follow at 200 ms
			// intervals. Reaching 11 raises type 2, which clears DeathFlag and so ends this loop.
			while(canvas.DeathFlag)
			{
				if(canvas.paused) DieNow = true; //activate pause immediately after death

				if(DieNow) return;

				if(canvas.Frame<8)
				{
					canvas.Frame = 8; //start of the death fade sequence
				}
				else
				{
					canvas.Frame ++;
					if(canvas.Frame>10) 
					{
						canvas.gameEvent(2); //lose one life
					}
				}

				try
				{
					canvas.gameEvent(-1);
					sleep(200);
				}
				catch(Exception e)
				{}
			}

			while(canvas.levelStartPause) //level start opening screen
			{

			}

			// Main loop, one tick per 100 ms: apply key input, move vertically and then
			// horizontally one pixel at a time, then apply gravity, friction, the speed cap and
			// the coin timer.
			while(true)
			{
				if(canvas.paused) DieNow = true;
				if(DieNow) return;

				//Determine movement
				if(canvas.UserKey == 0 && canvas.XMove==0) //Left key
				{
					// A sideways push is only given from rest. A held key therefore moves 3, 2,
					// then 1 pixels over three ticks as friction decays it, and then pushes again.
					canvas.XMove-=3;
				}
				else if (canvas.UserKey == 1 && canvas.XMove==0) //Right key
				{
					canvas.XMove+=3;
				}
				else if(canvas.UserKey == 2 && canvas.SuperBounce) //super bounce
				{
					// The held super bounce is spent on one upward kick of 10.
					canvas.SuperBounce = false;
					canvas.YMove -= 10;
				}

				Dir=0; Speed=0;
				if(canvas.YMove<0)
				{
					Dir=-1;
					Speed=-canvas.YMove;
				}
				else if(canvas.YMove>0)
				{
					Dir=1;
					Speed= canvas.YMove;
				}
				// The speed at the start of the tick, so every bounce in it reflects that speed.
				int YMoveOld = canvas.YMove;
				// Set on a vertical bounce this tick; horizontal collisions then only undo the
				// step and leave XMove alone.
				boolean bounced = false;
				for(int a=0;a<Speed;a++) //y
				{
					//See if you can move 1
					canvas.UserY+=(Dir); //this suggests that this is possible
					//check if you should have, and if not - undo and set counter to 0
					int GroundX = canvas.UserX/12;
					// The tile tested lies 4 pixels ahead of the centre in the direction of
					// travel.
					int GroundY = (canvas.UserY+(Dir)*4)/12; //optical illusion
					// Solid vertically: codes below 8, 11, 13, 15 and 16, plus 10 and 14 when
					// rising and 12 when falling. From the other side, 10 and 12 hurt, and 14
					// bounces double.
					if(canvas.map[GroundY][GroundX]<8 || canvas.map[GroundY][GroundX]==11 || canvas.map[GroundY][GroundX]==13 || canvas.map[GroundY][GroundX]==15 || canvas.map[GroundY][GroundX]==16 || (canvas.map[GroundY][GroundX]==10 && Dir<0) || (canvas.map[GroundY][GroundX]==12 && Dir>0) || (canvas.map[GroundY][GroundX]==14 && Dir<0)) //you're not supposed to be able to be there!
					{
						//bounce
						canvas.YMove=-YMoveOld;
						bounced = true;
						// A floor bounce always rises at least 9: falling at 5 gives -5, raised to
						// -9, while falling at 14 keeps -14. Hitting a ceiling at -7 gives 7, then
						// 6.
						if(canvas.YMove<=0 && canvas.YMove>-9) canvas.YMove=-9; else if(canvas.YMove>0) canvas.YMove--;
						// Setting a to Speed ends the stepping for this tick.
						a = Speed;
					}
					else
					{
						if(canvas.map[GroundY][GroundX]==8)
						{
							canvas.map[GroundY][GroundX]=20; //show space looking at color of background
							canvas.modifyBonus(5);
							canvas.playSound(canvas.Sounds[3]);
						}

						else if(canvas.map[GroundY][GroundX]==9) //extra life
						{
							canvas.map[GroundY][GroundX]=20; //show space looking at color of background
							canvas.Lives++;
							if(canvas.Lives>9) canvas.Lives = 9;
						}

						else if(canvas.map[GroundY][GroundX]==17) //SuperBounce
						{
							// A second super bounce stays on the map while one is held.
							if(!canvas.SuperBounce)
							{
								canvas.SuperBounce = true;
								canvas.map[GroundY][GroundX]=20; //show space looking at color of background
							}
						}

						else if(canvas.map[GroundY][GroundX]==18) //half bounce
						{
							// Half bounce with a floor of 6: falling at 10 gives -5, which is
							// raised to -6.
							canvas.YMove = (-YMoveOld/2);
							bounced = true;
							if(canvas.YMove<=0 && canvas.YMove>-6) canvas.YMove=-6; else if(canvas.YMove>0) canvas.YMove--;
							a = Speed;
						}

						else if(canvas.map[GroundY][GroundX]==19)
						{
							// Level clear adds the bonus times difficulty+1; for example, 420 at
							// difficulty 1 adds 840. modifyBonus(0) only refreshes the bonus text.
							canvas.modifyScore(canvas.bonus*(canvas.difficulty+1));
							canvas.modifyBonus(0);

							canvas.levelEndPause = true;

							canvas.gameEvent(-1);

							if(canvas.Level==15) canvas.playSound(canvas.Sounds[1]); else canvas.playSound(canvas.Sounds[2]);

							// Spins until keyPressed clears levelEndPause.
							while(canvas.levelEndPause)
							{}

							canvas.XMove = 0;
							canvas.YMove = 0;
							canvas.Frame = 0;
							YMoveOld=0;
							canvas.UserKey = -1;
							canvas.UserX=24;
							canvas.UserY=24;
							// gameEvent(3) loads the next level, which replaces the 24,24 position
							// with the level's start; after level 15 it starts the end thread
							// instead.
							canvas.gameEvent(3);
							if(canvas.DeathFlag) return;
							canvas.levelStartPause = true;

							canvas.gameEvent(-1);

							while(canvas.levelStartPause)
							{}
						}

						else if(Dir<0) //up
						{
							if(canvas.map[GroundY][GroundX]==12)
							{
								canvas.Health--;
								// At zero health this thread flags itself to stop and hands over
								// to a new thread that runs the death fade.
								if(canvas.Health<=0)
								{
									DieNow = true;
									canvas.gameEvent(0);
									return;
								}
								canvas.YMove=-YMoveOld;
								bounced = true;
								if(canvas.YMove<=0 && canvas.YMove>-9) canvas.YMove=-9; else if(canvas.YMove>0) canvas.YMove--;
								a = Speed;
							}
						}

						else if(Dir>0) //down
						{
							if(canvas.map[GroundY][GroundX]==10)
							{
								canvas.Health--;
								if(canvas.Health<=0)
								{
									DieNow = true;
									canvas.gameEvent(0);
									return;
								}
								canvas.YMove=-YMoveOld;
								bounced = true;
								if(canvas.YMove<=0 && canvas.YMove>-9) canvas.YMove=-9; else if(canvas.YMove>0) canvas.YMove--;
								a = Speed;
							}
							else if(canvas.map[GroundY][GroundX]==14) //double bounce
							{
								// Double bounce: falling at 10 gives -20, which becomes -19 after
								// gravity and is capped to -17.
								canvas.YMove = (-YMoveOld*2);
								bounced = true;
								if(canvas.YMove<=0 && canvas.YMove>-9) canvas.YMove=-9; else if(canvas.YMove>0) canvas.YMove--;
								a = Speed;
							}
						}
					}
				}

				Dir=0; Speed=0;
				if(canvas.XMove<0)
				{
					Dir=-1;
					Speed=-canvas.XMove;
					// Rolling frames 0-7 wrap around, running backwards when moving left and
					// forwards when moving right.
					canvas.Frame--; if(canvas.Frame<0) canvas.Frame = 7;
				}
				else if(canvas.XMove>0)
				{
					Dir=1;
					Speed= canvas.XMove;
					canvas.Frame++; if(canvas.Frame>7) canvas.Frame = 0;
				}

				// Horizontal rebounds use a fixed speed of 6 against the direction of travel, not
				// the incoming speed.
				int XMoveOld = 6*Dir;
				for(int a=0;a<Speed;a++) //x
				{
					//See if you can move 1
					canvas.UserX+=(Dir); //this suggests that this is possible
					//check if you should have, and if not - undo and set counter to 0

					int GroundX = (canvas.UserX+(Dir)*4)/12; //optical illusion
					int GroundY = canvas.UserY/12;
					// Solid horizontally: codes below 8, 10, 12 and 14, plus 11 and 15 when moving
					// left and 13 and 16 when moving right.
					if(canvas.map[GroundY][GroundX]<8 || canvas.map[GroundY][GroundX]==10 || canvas.map[GroundY][GroundX]==12 || canvas.map[GroundY][GroundX]==14 || (canvas.map[GroundY][GroundX]==11 && Dir<0) || (canvas.map[GroundY][GroundX]==13 && Dir>0) || (canvas.map[GroundY][GroundX]==15 && Dir<0) || (canvas.map[GroundY][GroundX]==16 && Dir>0)) //you're not supposed to be able to be there!
					{
						//bounce
						if(bounced==false)
						{
							// Unlike a vertical bounce, the step into the wall is undone; for
							// example, moving right, XMove becomes -6.
							canvas.XMove = -XMoveOld;
							canvas.UserX-=(Dir);
							a = Speed;
						}
						else
						{
							canvas.UserX-=(Dir);
							a = Speed;
						}
					}
					else
					{
						if(canvas.map[GroundY][GroundX]==8) //coin
						{
							canvas.map[GroundY][GroundX]=20; //show space looking at color of background
							canvas.modifyBonus(5);
							canvas.playSound(canvas.Sounds[3]);
						}

						else if(canvas.map[GroundY][GroundX]==9) //extra life
						{
							canvas.map[GroundY][GroundX]=20; //show space looking at color of background
							canvas.Lives++;
							if(canvas.Lives>9) canvas.Lives = 9;
						}

						else if(canvas.map[GroundY][GroundX]==17) //SuperBounce
						{
							if(!canvas.SuperBounce)
							{
								canvas.map[GroundY][GroundX]=20; //show space looking at color of background
								canvas.SuperBounce = true;
							}
						}

						else if(canvas.map[GroundY][GroundX]==18) //half bounce
						{
							if(bounced==false)
							{
								// Half rebound: 3 pixels against the direction of travel.
								canvas.XMove = (-XMoveOld/2);
								canvas.UserX-=(Dir);
								a = Speed;
							}
							else
							{
								canvas.UserX-=(Dir);
								a = Speed;
							}
						}

						else if(canvas.map[GroundY][GroundX]==19) //level end
						{
							canvas.modifyScore(canvas.bonus*(canvas.difficulty+1));
							canvas.modifyBonus(0);
							
							canvas.levelEndPause = true;

							canvas.gameEvent(-1);

							if(canvas.Level==15) canvas.playSound(canvas.Sounds[1]); else canvas.playSound(canvas.Sounds[2]);

							while(canvas.levelEndPause)
							{}

							canvas.XMove = 0;
							canvas.YMove = 0;
							canvas.Frame = 0;
							XMoveOld=0;
							canvas.UserKey = -1;
							canvas.UserX=24;
							canvas.UserY=24;
							canvas.gameEvent(3);
							if(canvas.DeathFlag) return;
							canvas.levelStartPause = true;

							canvas.gameEvent(-1);

							while(canvas.levelStartPause)
							{}
						}

						else if(Dir<0) //left
						{
							if(canvas.map[GroundY][GroundX]==13)
							{
								canvas.Health--;
								if(canvas.Health<=0)
								{
									DieNow = true;
									canvas.gameEvent(0);
									return;
								}
								if(bounced==false)
								{
									canvas.XMove=-XMoveOld;
									canvas.UserX-=(Dir);
									a = Speed;
								}
								else
								{
									canvas.UserX-=(Dir);
									a = Speed;
								}
							}
							else if(canvas.map[GroundY][GroundX]==16) //double bounce
							{
								if(bounced==false)
								{
									// Double rebound: 12 pixels against the direction of travel.
									canvas.XMove = (-XMoveOld*2);
									canvas.UserX-=(Dir);
									a = Speed;
								}
								else
								{
									canvas.UserX-=(Dir);
									a = Speed;
								}
							}
						}

						else if(Dir>0) //right
						{
							if(canvas.map[GroundY][GroundX]==11)
							{
								canvas.Health--;
								if(canvas.Health<=0)
								{
									DieNow = true;
									canvas.gameEvent(0);
									return;
								}
								if(bounced==false)
								{
									canvas.XMove=-XMoveOld;
									canvas.UserX-=(Dir);
									a = Speed;
								}
								else
								{
									canvas.UserX-=(Dir);
									a = Speed;
								}
							}
							else if(canvas.map[GroundY][GroundX]==15) //double bounce
							{
								if(bounced==false)
								{
									canvas.XMove = (-XMoveOld*2);
									canvas.UserX-=(Dir);
									a = Speed;
								}
								else
								{
									canvas.UserX-=(Dir);
									a = Speed;
								}
							}
						}
					}
				}

				// Gravity adds one pixel per tick of downward speed.
				canvas.YMove++;

				// Friction moves horizontal speed one step toward zero.
				if(canvas.XMove>0) canvas.XMove--; else if(canvas.XMove<0) canvas.XMove++;

				if(canvas.XMove<0 && canvas.XMove<-SPEEDLIMIT) canvas.XMove=-SPEEDLIMIT; else if(canvas.XMove>0 && canvas.XMove>SPEEDLIMIT) canvas.XMove=SPEEDLIMIT;
				if(canvas.YMove<=0 && canvas.YMove<-SPEEDLIMIT) canvas.YMove=-SPEEDLIMIT; else if(canvas.YMove>0 && canvas.YMove>SPEEDLIMIT) canvas.YMove=SPEEDLIMIT;

				canvas.CoinFrame++; if(canvas.CoinFrame>3) //bonus drains once per coin animation cycle
				{
					canvas.CoinFrame=0;
					canvas.modifyBonus(-1);
				}

				try
				{
					canvas.gameEvent(-1);
					sleep(100);
				}
				catch(Exception e)
				{}
			}
		}
	}

	/**
	 * Indexes healthStart (0-2) and scales score gains by difficulty+1.
	 */
	int difficulty;
	
	/**
	 * Zero-padded digit text built by modifyScore and modifyBonus for the status bar.
	 */
	String PlayerScoreString;
	String PlayerBonusString;

	/**
	 * Volatile because the game thread spin-waits on these while keyPressed clears them.
	 */
	public volatile boolean levelStartPause;
	public volatile boolean levelEndPause; //pause for when level has been ended

	public boolean gameEnded; //has been completely finished
	/**
	 * Set by the end thread after three seconds; paint then shows the game-over text, and the next
	 * key reports GAME_ENDED.
	 */
	public boolean gameEndedText;

	/**
	 * Set while the death fade runs; gameEvent(2) clears it.
	 */
	boolean DeathFlag;
	/**
	 * True while a super bounce pickup is held, until UP spends it.
	 */
	boolean SuperBounce;
	
	int bonus; //bonus accumulated

	/**
	 * Tile codes by [row][column], 12 pixels per tile; 20 marks a cleared cell.
	 */
	byte[][] map;
	private Vector cheatSequences = new Vector(1);
	/**
	 * Recent key presses, oldest first, recorded by getCheat while paused.
	 */
	private Vector keyHistory = new Vector(7);
	private int maxCheatLength = 5;

	//sounds
	private Object[] Sounds = new Object[4];
}
