/*
 * Runs the story cut-scenes shown before and after each fight. Each call to advanceStep moves a
 * step counter one place through the current chapter's script, puts that step's line into the
 * message box, and at the end of the script hands control to the fight setup or to the next
 * chapter. paint is called on its own and switches on the same chapter and step to clear the 176
 * by 220 screen, run the timed effects and draw the message box. The static chapter selects the
 * script, running selects the pre-fight or post-fight half, and reset must clear the per-run
 * counters before a script is replayed.
 */
package albezo;

import javax.microedition.lcdui.Graphics;

public final class BattleScene implements Scene
{
	/**
	 * Shared settings object; the scene reads its sprite at construction and later uses draw,
	 * startTimer, setState and startTime.
	 */
	public Config config;
	/**
	 * Drawn only in chapter 5 at steps 1, 5 and 6; reset sets it back to null.
	 */
	private Part characterSprite;
	/**
	 * Holds the current line of dialogue: advanceStep replaces the text, and paint draws it at
	 * (10, 1) on every frame that has a case for the step.
	 */
	public TextScroller messageBox;
	/**
	 * Starts at -1 because advanceStep increments before it reads, so the first call shows the
	 * line for step 0.
	 */
	public int step = -1;
	/**
	 * Read only by the post-fight script: chapter 0 with 0, chapter 1 with 2 and chapter 4 with 3
	 * select the loss dialogue, and any other value, including the -1 left by reset, falls through
	 * to the win dialogue.
	 */
	public int branch = -1;
	/**
	 * True selects the pre-fight script in advanceStep; reset sets it back to true.
	 */
	public boolean running = true;

	/**
	 * Static, so every instance reads and writes the same value; advanceStep and paint have
	 * scripts for 0, 1, 4 and 5, and nextChapter moves 0 to 1 and 1 to 4.
	 */
	public static int chapter=0;
	public static int lastChapter;
	/**
	 * Copied from config.sprite in the constructor; its game field supplies groundY, mapWidth and
	 * scrollX for drawing and panning.
	 */
	GameScreen world;
	/**
	 * Frame timestamps from FightCanvas.now(); the value 0 means "not started", so the first call
	 * that reads one stores the current time and changes nothing else.
	 */
	private long timeA;
	private long timeB;
	private long timeC;
	private long timeD;
	private long now;
	/**
	 * Counters that shakeA and shakeB count down by one per tick while they are positive; reset
	 * sets both to 0.
	 */
	private int fadeX;
	private int fadeY;
	/**
	 * Slide position of characterSprite in ticks; each tick is 15 pixels, so a value of 4 means 60
	 * pixels.
	 */
	private int scrollStep;
	/**
	 * Pan steps left for scrollCamera; each step is 5 pixels of scrollX.
	 */
	private int cameraStep;

	public BattleScene(Config config)
	{
		// world is taken from config.sprite only here, so if config.sprite is replaced later, this
		// scene keeps the old object.
		this.config = config;
		this.world = config.sprite;
		this.messageBox = new TextScroller();
	}

	public final void update()
	{
		try
		{
			// advanceStep increments step before doing anything else, so if it throws, the step is
			// still advanced; the exception is printed and swallowed, and the caller keeps
			// running.
			advanceStep();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	

	private void resetChapter()
	{
		// Picks the two fighter ids for chapters 0, 1 and 4; for any other chapter the ids already
		// set on GameScreen are kept.
		switch(chapter)
		{
		case 0:
			GameScreen.leftCharId = 1;
			GameScreen.rightCharId = 0;
			break;
		case 1:
			GameScreen.leftCharId = 0;
			GameScreen.rightCharId = 2;
			break;
		case 4:
			GameScreen.leftCharId = 1;
			GameScreen.rightCharId = 3;
		}
		// screenState is 3 while resources load and the layout is built, and becomes 1 only after
		// both calls return; if either throws, it stays at 3 and the exception reaches update.
		GameCanvas.screenState = 3;
		this.world.loadResources();
		this.world.game.setupLayout(0);
		GameCanvas.screenState = 1;
	}

	public final void paint(Graphics graphics)
	{
		// When verifyKey0 returns true, the frame is left untouched.
		if(FightCanvas.verifyKey0())
		{
			return;
		}
		switch(chapter)
		{
		case 0: // '\0'
			// The camera pan starts at step 4 and runs before any drawing, so scrollX is already
			// updated for this frame; the first call jumps to the map's right end.
			if(step > 3)
			{
				scrollCamera();
			}
			switch(step)
			{
			// Steps with no case draw nothing, so the previous frame stays on screen.
			default:
				break;
				
			case 0: // '\0'
			case 2:
			case 3:
				graphics.setColor(0x000000);
				// The whole 176 by 220 screen is filled black before the text, so no earlier frame
				// shows through.
				graphics.fillRect(0, 0, 176, 220);
				graphics.setColor(0xffffff);
				this.messageBox.draw(graphics, 10, 1);
				break;
				
			case 1:
				graphics.setColor(0x000000);
				graphics.fillRect(0, 0, 176, 220);
				graphics.setColor(0x000000);
				// Black band from groundY down to the bottom edge; its height is 220 - groundY, so
				// a groundY of 180 gives a 40-pixel band.
				graphics.fillRect(0, this.world.game.groundY, 176, 220 - this.world.game.groundY);
				graphics.setColor(0xffffff);
				this.messageBox.draw(graphics, 10, 1);
				break;
				
			case 4:
				graphics.setColor(0x000000);
				graphics.fillRect(0, 0, 176, 220);
				// Only refreshes timeA; it draws nothing. Because timeA is shared with shakeA, it
				// also changes shakeA's 60 ms interval.
				tickTimeA();
				graphics.setColor(0x000000);
				graphics.fillRect(0, this.world.game.groundY, 176, 220 - this.world.game.groundY);
				graphics.setColor(0xffffff);
				this.messageBox.draw(graphics, 10, 1);
				break;
				
			case 5:
				graphics.setColor(0x000000);
				graphics.fillRect(0, 0, 176, 220);
				// Runs before tickTimeB in this case, so shakeA sees timeA and tickTimeB sees
				// timeB.
				shakeA();
				tickTimeB();
				graphics.setColor(0x000000);
				graphics.fillRect(0, this.world.game.groundY, 176, 220 - this.world.game.groundY);
				graphics.setColor(0xffffff);
				this.messageBox.draw(graphics, 10, 1);
				break;
				
			case 6:
				graphics.setColor(0x000000);
				graphics.fillRect(0, 0, 176, 220);
				shakeB();
				tickTimeA();
				graphics.setColor(0x000000);
				graphics.fillRect(0, this.world.game.groundY, 176, 220 - this.world.game.groundY);
				graphics.setColor(0xffffff);
				this.messageBox.draw(graphics, 10, 1);
				break;
				
			case 7:
			case 8:
				graphics.setColor(0x000000);
				graphics.fillRect(0, 0, 176, 220);
				tickTimeB();
				shakeA();
				graphics.setColor(0x000000);
				graphics.fillRect(0, this.world.game.groundY, 176, 220 - this.world.game.groundY);
				graphics.setColor(0xffffff);
				this.messageBox.draw(graphics, 10, 1);
				break;
			}
			break;

		case 1: // '\001'
			if(step > 3)
			{
				scrollCamera();
			}
			switch(step)
			{
			default:
				break;
				
			case 0: // '\0'
			case 2:
				graphics.setColor(0x000000);
				graphics.fillRect(0, 0, 176, 220);
				graphics.setColor(0xffffff);
				this.messageBox.draw(graphics, 10, 1);
				break;
				
			case 1:
				// From step 1 on, this chapter clears through MapScene.clearScreen instead of a
				// black fill, then draws the ground band over it.
				MapScene.clearScreen(graphics);
				graphics.setColor(0x000000);
				graphics.fillRect(0, this.world.game.groundY, 176, 220 - this.world.game.groundY);
				graphics.setColor(0xffffff);
				this.messageBox.draw(graphics, 10, 1);
				break;
				
			case 3:
				MapScene.clearScreen(graphics);
				tickTimeB();
				graphics.setColor(0x000000);
				graphics.fillRect(0, this.world.game.groundY, 176, 220 - this.world.game.groundY);
				graphics.setColor(0xffffff);
				this.messageBox.draw(graphics, 10, 1);
				break;
				
			case 4:
				MapScene.clearScreen(graphics);
				shakeB();
				tickTimeA();
				graphics.setColor(0x000000);
				graphics.fillRect(0, this.world.game.groundY, 176, 220 - this.world.game.groundY);
				graphics.setColor(0xffffff);
				this.messageBox.draw(graphics, 10, 1);
				break;
				
			case 5:
				MapScene.clearScreen(graphics);
				tickTimeA();
				graphics.setColor(0x000000);
				graphics.fillRect(0, this.world.game.groundY, 176, 220 - this.world.game.groundY);
				graphics.setColor(0xffffff);
				this.messageBox.draw(graphics, 10, 1);
				// Called on every frame painted at this step, not once per step.
				this.config.startTimer(0, 4, 5);
				break;
				
			case 6:
				MapScene.clearScreen(graphics);
				tickTimeA();
				graphics.setColor(0x000000);
				graphics.fillRect(0, this.world.game.groundY, 176, 220 - this.world.game.groundY);
				graphics.setColor(0xffffff);
				this.messageBox.draw(graphics, 10, 1);
				break;
				
			case 7:
				MapScene.clearScreen(graphics);
				tickTimeA();
				graphics.setColor(0x000000);
				graphics.fillRect(0, this.world.game.groundY, 176, 220 - this.world.game.groundY);
				graphics.setColor(0xffffff);
				this.messageBox.draw(graphics, 10, 1);
				break;
			
			case 8:
				MapScene.clearScreen(graphics);
				tickTimeB();
				shakeA();
				graphics.setColor(0x000000);
				graphics.fillRect(0, this.world.game.groundY, 176, 220 - this.world.game.groundY);
				graphics.setColor(0xffffff);
				this.messageBox.draw(graphics, 10, 1);
				break;
			}
			break;

		case 4: // '\004'
			if(step > 3)
			{
				scrollCamera();
			}
			switch(step)
			{
			default:
				break;
				
			case 0: // '\0'
			case 1:
				graphics.setColor(0x000000);
				graphics.fillRect(0, 0, 176, 220);
				graphics.setColor(0xffffff);
				this.messageBox.draw(graphics, 10, 1);
				break;
				
			case 2:
				MapScene.clearScreen(graphics);
				tickTimeB();
				graphics.setColor(0x000000);
				graphics.fillRect(0, this.world.game.groundY, 176, 220 - this.world.game.groundY);
				graphics.setColor(0xffffff);
				this.messageBox.draw(graphics, 10, 1);
				break;
				
			case 3:
				MapScene.clearScreen(graphics);
				tickTimeB();
				graphics.setColor(0x000000);
				graphics.fillRect(0, this.world.game.groundY, 176, 220 - this.world.game.groundY);
				graphics.setColor(0xffffff);
				this.messageBox.draw(graphics, 10, 1);
				break;
				
			case 4:
				MapScene.clearScreen(graphics);
				shakeB();
				tickTimeA();
				graphics.setColor(0x000000);
				graphics.fillRect(0, this.world.game.groundY, 176, 220 - this.world.game.groundY);
				graphics.setColor(0xffffff);
				this.messageBox.draw(graphics, 10, 1);
				break;
			}
			break;

		case 5: // '\005'
			if(step > 3)
			{
				scrollCamera();
			}
			switch(step)
			{
			default:
				break;
				
			case 0: // '\0'
				graphics.setColor(0x000000);
				graphics.fillRect(0, 0, 176, 220);
				graphics.setColor(0xffffff);
				this.messageBox.draw(graphics, 10, 1);
				break;
				
			case 1:
				graphics.setColor(0x000000);
				graphics.fillRect(0, 0, 176, 220);
				// Frame 0 is set on each frame of step 1; step 5 draws with whatever frame is
				// current.
				this.characterSprite.setFrame(0);
				// Slides the sprite in; scrollStep and timeC keep their values into steps 5 and 6
				// because reset is not called between steps.
				drawCharacterSprite(graphics);
				graphics.setColor(0xffffff);
				this.messageBox.draw(graphics, 10, 1);
				break;
				
			case 2:
			case 3:
			case 4:
				graphics.setColor(0x000000);
				graphics.fillRect(0, 0, 176, 220);
				graphics.setColor(0xffffff);
				this.messageBox.draw(graphics, 10, 1);
				break;
				
			case 5:
				graphics.setColor(0x000000);
				graphics.fillRect(0, 0, 176, 220);
				drawCharacterSprite(graphics);
				graphics.setColor(0xffffff);
				this.messageBox.draw(graphics, 10, 1);
				break;
				
			case 6:
				graphics.setColor(0x000000);
				graphics.fillRect(0, 0, 176, 220);
				// slide the sprite back out to the right
				BattleScene bar = this;
				// Mirror of drawCharacterSprite: every tick longer than 60 ms, scrollStep goes
				// down by one. Once scrollStep * 15 reaches 0, the sprite is no longer drawn and
				// only the text is painted. If timeC is still 0, this frame stores the time and
				// draws no sprite.
				now = FightCanvas.now();
				if(bar.timeC == 0L)
				{
					bar.timeC = now;
				} else
				{
					if(now - bar.timeC > 60L)
					{
						if(bar.scrollStep * 15 <= 0)
						{
							graphics.setColor(0xffffff);
							this.messageBox.draw(graphics, 10, 1);
							return;
						}
						bar.scrollStep--;
						bar.timeC = now;
					}
					// For a sprite 60 wide that stopped at scrollStep 4, 60 < 60 is false, so x =
					// 176 - 30 = 146; at 3, 45 < 60 gives x = 176 - 45 + 30 = 161. Each tick moves
					// it 15 pixels right until scrollStep hits 0.
					characterSprite.draw(graphics, bar.scrollStep * 15 < characterSprite.width() ? (176 - bar.scrollStep * 15) + characterSprite.width() / 2 : 176 - characterSprite.width() / 2, bar.world.game.groundY);
				}
				graphics.setColor(0xffffff);
				this.messageBox.draw(graphics, 10, 1);
				break;
				
			case 7:
				MapScene.clearScreen(graphics);
				graphics.setColor(0x000000);
				graphics.fillRect(0, this.world.game.groundY, 176, 220 - this.world.game.groundY);
				graphics.setColor(0xffffff);
				this.messageBox.draw(graphics, 10, 1);
				break;
				
			case 8:
				MapScene.clearScreen(graphics);
				tickTimeB();
				graphics.setColor(0x000000);
				graphics.fillRect(0, this.world.game.groundY, 176, 220 - this.world.game.groundY);
				graphics.setColor(0xffffff);
				this.messageBox.draw(graphics, 10, 1);
				break;
				
			case 9:
				MapScene.clearScreen(graphics);
				tickTimeB();
				graphics.setColor(0x000000);
				graphics.fillRect(0, this.world.game.groundY, 176, 220 - this.world.game.groundY);
				graphics.setColor(0xffffff);
				this.messageBox.draw(graphics, 10, 1);
				break;
				
			case 10:
				MapScene.clearScreen(graphics);
				tickTimeA();
				shakeB();
				graphics.setColor(0x000000);
				graphics.fillRect(0, this.world.game.groundY, 176, 220 - this.world.game.groundY);
				graphics.setColor(0xffffff);
				this.messageBox.draw(graphics, 10, 1);
				break;
				
			case 11:
				MapScene.clearScreen(graphics);
				tickTimeB();
				shakeA();
				graphics.setColor(0x000000);
				graphics.fillRect(0, this.world.game.groundY, 176, 220 - this.world.game.groundY);
				graphics.setColor(0xffffff);
				this.messageBox.draw(graphics, 10, 1);
				break;
				
			case 12:
				MapScene.clearScreen(graphics);
				tickTimeB();
				graphics.setColor(0x000000);
				graphics.fillRect(0, this.world.game.groundY, 176, 220 - this.world.game.groundY);
				graphics.setColor(0xffffff);
				this.messageBox.draw(graphics, 10, 1);
				break;
				
			case 13:
				MapScene.clearScreen(graphics);
				shakeB();
				tickTimeA();
				graphics.setColor(0x000000);
				graphics.fillRect(0, this.world.game.groundY, 176, 220 - this.world.game.groundY);
				graphics.setColor(0xffffff);
				this.messageBox.draw(graphics, 10, 1);
				break;
			}
			break;
		}
	}

	public final void reset()
	{
		// Puts step back to -1 and every timestamp back to 0, so the next script run starts at its
		// first line and every effect starts fresh; chapter is static and is kept.
		step = -1;
		fadeX = 0;
		fadeY = 0;
		scrollStep = 0;
		timeA = 0L;
		timeB = 0L;
		timeC = 0L;
		now = 0L;
		timeD = 0L;
		cameraStep = 0;
		branch = -1;
		running = true;
		characterSprite = null;
		messageBox.reset();
		// Requests a garbage collection right after the sprite reference is dropped.
		System.gc();
	}

	public final void advanceStep()
	{
		BattleScene bar = this;
		// The step moves before running is checked, so both scripts see it already advanced,
		// starting at 0.
		bar.step++;
		// intro dialogue before the fight
		if(running)
		{
			bar = this;
			String text;
			switch(bar.chapter)
			{
			case 0: // '\0'
				switch(bar.step)
				{
				case 0: // '\0'
					text = "\u609F\u996D\u7684\u8BD5\u7EC3";
					bar.messageBox.setText(text);
	
					return;
	
				case 1: // '\001'
					text = "\u609F\u7A7A\u5728\u5929\u4E0B\u7B2C\u4E00\u6BD4\u6B66\u5927\u4F1A\u4E0A\u53D6\u5F97\u4F18\u80DC\u7684\u6570\u5E74\u540E....";
					bar.messageBox.setText(text);
	
					return;
	
				case 2: // '\002'
					text = "\u5730\u7403\u53D7\u5230\u6218\u6597\u6C11\u65CF\u8D5B\u4E9A\u4EBA\u7684\u653B\u51FB...";
					bar.messageBox.setText(text);
	
					return;
	
				case 3: // '\003'
					text = "\u7ED3\u675F\u4E86\u5728\u754C\u738B\u5904\u4FEE\u884C\u7684\u609F\u7A7A\uFF0C\u89C9\u5F97\u5355\u51ED\u81EA\u5DF1\u7684\u529B\u91CF\u96BE\u4EE5\u5BF9\u6297\u5165\u4FB5\u7684\u8D5B\u4E9A\u4EBA\uFF0C\u4ED6\u51B3\u5B9A\u57F9\u517B\u81EA\u5DF1\u7684\u513F\u5B50\u609F\u996D\uFF0C\u4E00\u8D77\u6765\u4FDD\u536B\u5730\u7403.";
					bar.messageBox.setText(text);
	
					return;
	
				case 4: // '\004'
					text = "\u609F\u996D\uFF1A\u201C\u2026\u7238\u7238\u2026\u6211\u4E0D\u60F3\u5B66\u6B66\u2026\u6211\u60F3\u6210\u4E3A\u4E00\u4F4D\u5B66\u8005\u2026\u8BF7\u4E0D\u8981\u5F3A\u8FEB\u6211\u597D\u5417\uFF1F\u2026\u201D";
					bar.messageBox.setText(text);
	
					return;
	
				case 5: // '\005'
					text = "\u609F\u7A7A\uFF1A\u201C\u513F\u5B50\uFF0C\u6211\u5C0A\u91CD\u4F60\u7684\u610F\u613F\uFF0C\u4F46\u662F\u5730\u7403\u662F\u6211\u4EEC\u7684\u5BB6\uFF0C\u96BE\u9053\u4F60\u5FCD\u5FC3\u770B\u7740\u4F19\u4F34\u4EEC\u90FD\u6B7B\u53BB\u5417\uFF1F\u201D";
					bar.messageBox.setText(text);
	
					return;
	
				case 6: // '\006'
					text = "\u609F\u996D\uFF1A\u201C\u2026\u6211\u4E00\u5B9A\u4E0D\u5141\u8BB8\u53D1\u751F\u8FD9\u79CD\u4E8B\u2026\u8C01\u4E5F\u522B\u60F3\u4F24\u5BB3\u6211\u7684\u670B\u53CB\uFF01\u2026\u53EF\u662F\uFF0C\u6211\u4EEC\u80FD\u591F\u6218\u80DC\u6218\u6597\u7CBE\u82F1\u8D5B\u4E9A\u4EBA\u5417\uFF1F\u2026\u201D";
					bar.messageBox.setText(text);
	
					return;
	
				case 7: // '\007'
					text = "\u609F\u7A7A\uFF1A\u201C\u2026\u5373\u4FBF\u662F\u4E0B\u7B49\u6218\u58EB\uFF0C\u53EA\u8981\u7ECF\u8FC7\u62FC\u547D\u52AA\u529B\uFF0C\u4E5F\u662F\u4F1A\u8D85\u8FC7\u7CBE\u82F1\u7684.\u201D";
					bar.messageBox.setText(text);
	
					return;
	
				case 8: // '\b'
					text = "\u609F\u7A7A\uFF1A\u201C\u609F\u996D\uFF0C\u51C6\u5907\u597D\u6211\u4EEC\u5C31\u5F00\u59CB\u5427\uFF01\u201D";
					bar.messageBox.setText(text);
	
					return;
	
				case 9: // '\t'
					// Chapter 0 has nine lines (steps 0 to 8), so step 9 ends it. reset runs
					// first, which sets step back to -1 and running to true, and then resetChapter
					// loads the fighters. The two branches of lastAction differ only in state,
					// game reset and phase; both clear startTime.
					bar.reset();
					bar.resetChapter();
					if(Config.lastAction == 0)
					{
						Config.state = 2;
						bar.world.game.reset();
						Config.phase = 2;
						bar.config.draw();
	
					} else
					{
						Config.phase = 1;
					}
					bar.config.startTime = 0L;
					return;
	
				default:
					return;
				}
	
			case 1: // '\001'
				switch(bar.step)
				{
				default:
					// This default breaks out to the outer switch and ends at the final return,
					// just like the returning cases.
					break;
	
				case 0: // '\0'
					text = "\u2026\u4E3A\u4E86\u5BFB\u627E\u9F99\u73E0\u2026\uFF0C\u2026\u8BA9\u6B7B\u53BB\u7684\u540C\u4F34\u590D\u6D3B\u2026\uFF0C\u609F\u7A7A\u72EC\u81EA\u6765\u5230\u4E86\u90A3\u7F8E\u514B\u661F\u3002";
					bar.messageBox.setText(text);
	
					return;
	
				case 1: // '\001'
					text = "\u90A3\u7F8E\u514B\u661F\u4E0A\uFF0C\u8D1D\u5409\u5854\u548C\u5F17\u5229\u8428\u4E89\u593A\u7740\u9F99\u73E0\uFF0C\u53EF\u91CA\u653E\u5168\u90E8\u6218\u6597\u529B\u7684\u5F17\u5229\u8428\u53EA\u4F7F\u7528\u4E86\u4E00\u62DB\u5C31\u8D2F\u7A7F\u4E86\u8D1D\u5409\u5854\u7684\u5FC3\u810F\u3002";
					bar.messageBox.setText(text);
	
					return;
	
				case 2: // '\002'
					text = "\u2026\u4E34\u7EC8\u4E4B\u524D\u2026\uFF0C\u8D1D\u5409\u5854\u7EC8\u4E8E\u629B\u4E0B\u4E86\u81EA\u5C0A\uFF0C\u5C06\u8D5B\u4E9A\u4EBA\u7684\u8363\u8A89\u6258\u4ED8\u7ED9\u4E86\u609F\u7A7A\u3002";
					bar.messageBox.setText(text);
	
					return;
	
				case 3: // '\003'
					text = "\u5F17\u5229\u8428\uFF1A\u201C\u2026\u54C8\u54C8\u2026\uFF0C\u2026\u8D1D\u5409\u5854\u2026\uFF0C\u2026\u4F60\u8FD9\u4E2A\u8822\u8D27\u2026\uFF0C\u5C45\u7136\u8BA4\u4E3A\u5361\u5361\u7F57\u7279\u53EF\u4EE5\u6218\u80DC\u6211\u2026\u53EF\u7B11\u2026\u597D\u597D\u7684\u5B89\u606F\u5427\u2026\u201D";
					bar.messageBox.setText(text);
	
					return;
	
				case 4: // '\004'
					text = "\u609F\u7A7A\uFF1A\u201C\u2026\u8D1D\u2026\u8D1D\u5409\u5854\u2026\uFF01\u201D";
					bar.messageBox.setText(text);
	
					return;
	
				case 5: // '\005'
					text = "\u201C\u2026\u2026\uFF01\u2026\u5514\u2026\u2026\u554A\uFF01\u201D";
					bar.messageBox.setText(text);
	
					return;
	
				case 6: // '\006'
					text = "\u2026\u8D1D\u5409\u5854\u7684\u6B7B\u2026\uFF0C\u4EE4\u6124\u6012\u7684\u609F\u7A7A\u89C9\u9192\u6210\u4E3A\u8D85\u7EA7\u8D5B\u4E9A\u4EBA\u3002";
					bar.messageBox.setText(text);
	
					return;
	
				case 7: // '\007'
					text = "\u609F\u7A7A\uFF1A\u201C\u2026\u6211\u53D1\u6012\u4E86\u2026\uFF01\u5F17\u5229\u8428\u2026\uFF01\uFF01\uFF01\u201D";
					bar.messageBox.setText(text);
	
					return;
	
				case 8: // '\b'
					text = "\u5F17\u5229\u8428\uFF1A\u201C\u2026\u2026\uFF01\uFF01\u201D";
					bar.messageBox.setText(text);
	
					return;
	
				case 9: // '\t'
					// Same ending as chapter 0, reached after nine lines.
					bar.reset();
					bar.resetChapter();
					if(Config.lastAction == 0)
					{
						Config.state = 2;
						bar.world.game.reset();
						Config.phase = 2;
						bar.config.draw();
	
					} else
					{
						Config.phase = 1;
					}
					bar.config.startTime = 0L;
					return;
				}
				break;
	
			case 4: // '\004'
				switch(bar.step)
				{
				case 0: // '\0'
					text = "\u6570\u65E5\u540E\u2026";
					bar.messageBox.setText(text);
	
					return;
	
				case 1: // '\001'
					text = "\u609F\u996D\u4E3A\u62A5\u7236\u4EC7\uFF0C\u7EC8\u4E8E\u627E\u5230\u4E86\u683C\u7F57\u535A\u58EB\u7684\u7814\u7A76\u6240\u2026";
					bar.messageBox.setText(text);
	
					return;
	
				case 2: // '\002'
					text = "\u683C\u7F57\uFF1A\u201C\u4F60\u6765\u4E86\uFF0C\u5B59\u609F\u996D\uFF0C\u4E0D\u8FC7\u5DF2\u7ECF\u592A\u8FDF\u4E86\u3002\u6211\u7684\u7814\u7A76\u5DF2\u7ECF\u5B8C\u6210\u4E86\u3002\u201D";
					bar.messageBox.setText(text);
	
					return;
	
				case 3: // '\003'
					text = "\u683C\u7F57\uFF1A\u201C\u2026\u4ECE\u5B59\u609F\u7A7A\u90A3\u91CC\u5438\u53D6\u7684\u80FD\u91CF\uFF0C\u5DF2\u7ECF\u88AB\u6211\u5145\u5206\u5229\u7528\u4E86\uFF0C\u54C8\u54C8\u54C8\u2026\u201D";
					bar.messageBox.setText(text);
	
					return;
	
				case 4: // '\004'
					text = "\u609F\u996D\uFF1A\u201C\u2026\u683C\u7F57\u535A\u58EB\u2026\uFF01\u6211\u7EDD\u5BF9\u4E0D\u4F1A\u9976\u6055\u4F60\u7684\u2026\uFF01\u201D";
					bar.messageBox.setText(text);
	
					return;
	
				case 5: // '\005'
					// Chapter 4 has five lines, so the fight setup starts at step 5 rather than 9.
					bar.reset();
					bar.resetChapter();
					if(Config.lastAction == 0)
					{
						Config.state = 2;
						bar.world.game.reset();
						Config.phase = 2;
						bar.config.draw();
	
					} else
					{
						Config.phase = 1;
					}
					bar.config.startTime = 0L;
					return;
				default:
					break;
				}
				break;

			case 5: // '\005'
				switch(bar.step)
				{
				case 0: // '\0'
					text = "\u609F\u996D\u6253\u5012\u683C\u7F57\u535A\u58EB\u7684\u6570\u65E5\u540E\u2026";
					bar.messageBox.setText(text);
	
					return;
	
				case 1: // '\001'
					text = "\u6C99\u9C81\u201C\u2026\u54FC\u54FC\u54FC\u2026\u201D";
					bar.messageBox.setText(text);
	
					return;
	
				case 2: // '\002'
					text = "\u6B63\u5982\u683C\u7F57\u535A\u58EB\u6240\u9884\u8A00\u7684\u90A3\u6837\uFF0C\u62E5\u6709\u524D\u6240\u672A\u6709\u7684\u7EC8\u6781\u529B\u91CF\u7684\u4EBA\u9020\u4EBA\u2014\u2014\u6C99\u9C81\u51FA\u73B0\u4E86\u2026";
					bar.messageBox.setText(text);
	
					return;
	
				case 3: // '\003'
					text = "\u5C06\u53D8\u8EAB\u4E3A\u8D85\u7EA7\u8D5B\u4E9A\u4EBA\u7684\u8D1D\u5409\u5854\u8F7B\u677E\u51FB\u5012\u540E\uFF0C\u6C99\u9C81\u5411\u5168\u4E16\u754C\u53D1\u51FA\u4E86\u4EE4\u4EBA\u6050\u60E7\u7684\u8BAF\u606F\u3002";
					bar.messageBox.setText(text);
	
					return;
	
				case 4: // '\004'
					text = "\u6C99\u9C81\u2014\u2014\u540D\u4E3A\u201C\u6C99\u9C81\u6E38\u620F\u201D\u7684\u6BD4\u6B66\u5927\u4F1A\u5373\u5C06\u4E3E\u884C\u2026\uFF01";
					bar.messageBox.setText(text);
	
					return;
	
				case 5: // '\005'
					text = "\u6C99\u9C81\uFF1A\u201C\u5982\u679C\u6240\u6709\u53C2\u52A0\u8005\u90FD\u88AB\u6211\u6253\u8D25\u7684\u8BDD\u2026\u6211\u5C31\u6740\u5149\u5730\u7403\u4E0A\u6240\u6709\u7684\u4EBA\u7C7B\uFF01\u201D";
					bar.messageBox.setText(text);
	
					return;
	
				case 6: // '\006'
					text = "\u6C99\u9C81\u6E38\u620F\u5373\u5C06\u53EC\u5F00\u7684\u6D88\u606F\u901A\u8FC7\u7535\u89C6\u4F20\u5230\u4E16\u754C\u5404\u5730\u3002\u5168\u7403\u9677\u5165\u4E86\u6050\u614C\u4E4B\u4E2D\u2026";
					bar.messageBox.setText(text);
	
					return;
	
				case 7: // '\007'
					text = "\u609F\u996D\u4EE5\u6C99\u9C81\u6E38\u620F\u4E3A\u76EE\u6807\uFF0C\u4E0E\u77ED\u7B1B\u5F00\u59CB\u4E86\u4FEE\u884C\u3002";
					bar.messageBox.setText(text);
	
					return;
	
				case 8: // '\b'
					text = "\u77ED\u7B1B\uFF1A\u201C\u2026\u6C99\u9C81\u7684\u5F3A\u5927\u8FDC\u8FDC\u8D85\u51FA\u60F3\u8C61\u2026\u8FDE\u8D1D\u5409\u5854\u5728\u4ED6\u9762\u524D\u90FD\u6BEB\u65E0\u8FD8\u624B\u4E4B\u529B\u2026\u201D";
					bar.messageBox.setText(text);
	
					return;
	
				case 9: // '\t'
					text = "\u77ED\u7B1B\uFF1A\u201C\u2026\u6050\u6015\uFF0C\u6211\u4E5F\u80DC\u4E0D\u4E86\u4ED6\u3002\u4F46\u662F\u609F\u996D\uFF0C\u5982\u679C\u4F60\u5C06\u81EA\u5DF1\u7684\u6F5C\u529B\u5F15\u53D1\u51FA\u6765\u7684\u8BDD\uFF0C\u5C31\u6709\u8D62\u7684\u53EF\u80FD\uFF01\u201D";
					bar.messageBox.setText(text);
	
					return;
	
				case 10: // '\n'
					text = "\u609F\u996D\uFF1A\u201C\u2026\u4F46\u662F\u2026\u6211\u600E\u6837\u624D\u80FD\u5F15\u53D1\u51FA\u6F5C\u80FD\u5462\uFF1F\u2026\u201D";
					bar.messageBox.setText(text);
	
					return;
	
				case 11: // '\013'
					text = "\u77ED\u7B1B\uFF1A\u201C\u8981\u6709\u81EA\u4FE1\uFF0C\u609F\u996D\u3002\u4F60\u771F\u6B63\u7684\u529B\u91CF\u7EDD\u4E0D\u662F\u8FD9\u6837\u7684\uFF0C\u5E94\u8BE5\u662F\u66F4\u4E3A\u5F3A\u5927\u7684\u3002\u201D";
					bar.messageBox.setText(text);
	
					return;
	
				case 12: // '\f'
					text = "\u77ED\u7B1B\uFF1A\u201C\u6211\u4EEC\u9700\u8981\u4E00\u573A\u6218\u6597\u6765\u6FC0\u53D1\u5B83\uFF0C\u8D76\u5FEB\u5F00\u59CB\u5427\uFF01\u51C6\u5907\u597D\u4E86\u5417\uFF0C\u609F\u996D\uFF1F\u201D";
					bar.messageBox.setText(text);
	
					return;
	
				case 13: // '\r'
					text = "\u609F\u996D\uFF1A\u201C\u662F\uFF01\uFF01\u201D";
					bar.messageBox.setText(text);
					return;
	
				case 14: // '\016'
					// Chapter 5 has fourteen lines (steps 0 to 13), so step 14 ends it.
					bar.reset();
					bar.resetChapter();
					if(Config.lastAction == 0)
					{
						Config.state = 2;
						bar.world.game.reset();
						Config.phase = 2;
						bar.config.draw();
	
					} else
					{
						Config.phase = 1;
					}
					bar.config.startTime = 0L;
					return;
	
				default:
					return;
				}
			default:
				return;
			}
			return;
		}
		// dialogue after the fight; branch tells a lost fight apart
		bar = this;
		String text;
		switch(bar.chapter)
		{
		case 0: // '\0'
			// A chapter whose branch does not match breaks out of this switch and uses the win
			// dialogue in the second switch below.
			if(bar.branch != 0)
				break;
			switch(bar.step)
			{
			
			case 0: // '\0'
				text = "\u609F\u996D\uFF1A\u201C\u2026\u2026>_<\u2026\u2026\u201D";
				bar.messageBox.setText(text);
				return;

			case 1: // '\001'
				text = "\u609F\u7A7A\uFF1A\u201C\u2026\u609F\u996D\u2026\u8FD9\u6837\u7684\u7A0B\u5EA6\u4F60\u8FD8\u4E0D\u80FD\u53BB\u548C\u90A3\u4E9B\u53EF\u6015\u7684\u8D5B\u4E9A\u4EBA\u6218\u6597\u5440\uFF0C\u518D\u6765\u7EE7\u7EED\u7EC3\u4E60\u5427\uFF01\u2026\u201D";
				bar.messageBox.setText(text);

				return;

			case 2: // '\002'
				// The loss ending always sets phase 1, whatever lastAction is, and does not call
				// nextChapter, so chapter is unchanged.
				bar.reset();
				bar.resetChapter();
				Config.phase = 1;
				bar.config.startTime = 0L;
				return;
			}
			return;

		default:
			return;

		case 1: // '\001'
			if(bar.branch != 2)
				break;
			switch(bar.step)
			{
			case 0: // '\0'
				text = "\u609F\u7A7A\uFF1A\u201C\u2026\u2026\u53EF\u6076\uFF01\u201D";
				bar.messageBox.setText(text);

				return;

			case 1: // '\001'
				text = "\u5F17\u5229\u8428\uFF1A\u201C\u54C8\u54C8,\u600E\u6837\u4F60\u90FD\u662F\u4E0D\u884C,\u518D\u7ED9\u4F60\u6B21\u673A\u4F1A\u597D\u4E86\u201D";
				bar.messageBox.setText(text);

				return;

			case 2: // '\002'
				bar.reset();
				bar.resetChapter();
				Config.phase = 1;
				bar.config.startTime = 0L;
				return;
			}
			return;

		case 4: // '\004'
			if(bar.branch != 3)
				break;
			switch(bar.step)
			{
			case 0: // '\0'
				text = "\u609F\u996D\uFF1A\u201C\u2026\u4E0D\u7518\u5FC3\u2026\uFF01\uFF01\u6211\u4E0D\u80FD\u2026\u5012\u4E0B\uFF01\uFF01\u201D";
				bar.messageBox.setText(text);

				return;

			case 1: // '\001'
				text = "\u683C\u7F57\uFF1A\u201C\u5728\u7ED3\u675F\u4F60\u4E4B\u524D\u2026\u2026\u518D\u966A\u4F60\u73A9\u513F\u73A9\u513F\u2026\u2026\u201D";
				bar.messageBox.setText(text);

				return;

			case 2: // '\002'
				bar.reset();
				bar.resetChapter();
				Config.phase = 1;
				bar.config.startTime = 0L;
				return;
			}
			return;

		case 5: // '\005'
			// Chapter 5 goes on to the second switch, whose case 5 returns, so no post-fight text
			// is set for it.
			break;
		}
		// Reached for wins, and for chapter 5.
		switch(bar.chapter)
		{
		default:
			return;

		case 0: // '\0'
			switch(bar.step)
			{
			case 0: // '\0'
				text = "\u609F\u996D\uFF1A\u201C\u2026\u547C\u3001\u547C\u3001\u547C\u3001\u547C\u2026\u201D";
				bar.messageBox.setText(text);

				return;

			case 1: // '\001'
				text = "\u609F\u7A7A\uFF1A\u201C\u2026\u5E72\u5F97\u4E0D\u9519\uFF0C\u513F\u5B50\u2026\u4E0D\u8FC7\u8FD8\u8981\u7EE7\u7EED\u523B\u82E6\u7EC3\u4E60\u2026\u201D";
				bar.messageBox.setText(text);

				return;

			case 2: // '\002'
				text = "\u609F\u996D\uFF1A\u201C\u2026\u662F\u7684\uFF0C\u7238\u7238\u2026\u201D";
				bar.messageBox.setText(text);

				return;

			case 3: // '\003'
				text = "\u609F\u7A7A\uFF1A\u201C\u65F6\u95F4\u4E0D\u591A\u4E86\uFF0C\u90A3\u4E9B\u8D5B\u4E9A\u4EBA\u4E0D\u4F1A\u7ED9\u6211\u4EEC\u4EFB\u4F55\u65F6\u95F4\u51C6\u5907\u4E86\uFF0C\u6765\u5427\u609F\u996D\uFF0C\u6211\u4EEC\u5148\u53BB\u627E\u4ED6\u4EEC\uFF01\u2026\u201D";
				bar.messageBox.setText(text);

				return;

			case 4: // '\004'
				text = "\u2026\u4E0D\u4E45\u2026\uFF0C\u609F\u7A7A\u5E26\u9886\u609F\u996D\u548C\u5176\u4ED6\u9F99\u73E0\u6218\u58EB\u5171\u540C\u5BF9\u6297\u8D5B\u4E9A\u4EBA\u8D1D\u5409\u5854\uFF0C\u2026\u5E76\u83B7\u5F97\u4E86\u6700\u7EC8\u7684\u80DC\u5229\u2026\uFF0C\u2026\u4E0D\u8FC7\u5730\u7403\u4E5F\u4ED8\u51FA\u4E86\u5F88\u5927\u7684\u4EE3\u4EF7\u2026";
				bar.messageBox.setText(text);

				return;

			case 5: // '\005'
				text = "\u2026\u5F88\u591A\u540C\u4F34\u90FD\u76F8\u7EE7\u6B7B\u53BB\u2026\u3002\u2026\u5730\u7403\u4E0A\u7684\u9F99\u73E0\u4E5F\u6D88\u5931\u4E86\u2026\u3002";
				bar.messageBox.setText(text);

				return;

			case 6: // '\006'
				// startTime is cleared before nextChapter, so it is already 0 when the save runs.
				bar.reset();
				bar.config.startTime = 0L;
				// Moves chapter from 0 to 1 and saves it.
				bar.nextChapter();
				return;
			}
			return;

		case 1: // '\001'
			switch(bar.step)
			{
			case 0: // '\0'
				text = "\u5F17\u5229\u8428\uFF1A\u201C\u2026\u755C\u2026\u755C\u751F\uFF01\uFF01\u755C\u751F\u2014\u2014\u2014\uFF01\uFF01\uFF01\u201D";
				bar.messageBox.setText(text);

				return;

			case 1: // '\001'
				text = "\u2026\u2026\u5728\u53D8\u6210\u8D85\u7EA7\u8D5B\u4E9A\u4EBA\u7684\u609F\u7A7A\u2026\u90A3\u5F3A\u5927\u7684\u529B\u91CF\u9762\u524D\u2026\u2026\u2026\u2026\uFF0C\u2026\u5F17\u5229\u8428\u8282\u8282\u8D25\u9000\u2026\u2026\u2026\u2026\u2026";
				bar.messageBox.setText(text);

				return;

			case 2: // '\002'
				text = "\u5F17\u5229\u8428\uFF1A\u201C\u2026\u2026\u4E8B\u5148\u544A\u8BC9\u4F60\uFF0C\u4E0E\u5176\u88AB\u4F60\u8FD9\u6837\u7684\u5BB6\u4F19\u6740\u6B7B\uFF0C\u6211\u5B81\u613F\u81EA\u6740\u2026\u2026\u201D";
				bar.messageBox.setText(text);

				return;

			case 3: // '\003'
				text = "\u5F17\u5229\u8428\uFF1A\u201C\u2026\u4F46\u662F\u2026\uFF0C\u6211\u51B3\u4E0D\u4F1A\u6B7B\uFF0C\u6B7B\u7684\u4EBA\u5E94\u8BE5\u662F\u4F60\u2026\u201D";
				bar.messageBox.setText(text);

				return;

			case 4: // '\004'
				text = "\u5F17\u5229\u8428\uFF1A\u201C\u2026\u6BC1\u706D\u8FD9\u4E2A\u661F\u7403\uFF01\uFF01\u201D";
				bar.messageBox.setText(text);
				// The flag is on only while this line is shown; step 5 clears it.
				Config.rightFlash = true;
				return;

			case 5: // '\005'
				Config.rightFlash = false;
				text = "\u843D\u8D25\u7684\u5F17\u5229\u8428\u4E27\u5FC3\u75C5\u72C2\u7684\u4E00\u51FB\uFF0C\u7834\u574F\u4E86\u90A3\u7F8E\u514B\u661F\u7684\u4E2D\u67A2\uFF0C\u661F\u7403\u5F00\u59CB\u5D29\u6E83\u3002";
				bar.messageBox.setText(text);

				return;

			case 6: // '\006'
				text = "\u4F9D\u9760\u9F99\u73E0\u7684\u529B\u91CF\u590D\u6D3B\u7684\u8D1D\u5409\u5854\u3001\u90A3\u7F8E\u514B\u661F\u4EBA\u4E0E\u5C0F\u6797\u4ED6\u4EEC\u4E00\u8D77\u8F6C\u79FB\u5230\u4E86\u5730\u7403\u3002";
				bar.messageBox.setText(text);
				return;

			case 7: // '\007'
				text = "\u4F46\u662F\uFF0C\u5B59\u609F\u7A7A\u4E3A\u4E86\u4E0E\u5F17\u5229\u8428\u51B3\u6218\uFF0C\u4E00\u4E2A\u4EBA\u7559\u5728\u4E86\u5373\u5C06\u6BC1\u706D\u7684\u90A3\u7F8E\u514B\u661F\u4E0A\u2026";
				bar.messageBox.setText(text);
				return;

			case 8: // '\b'
				bar.reset();
				bar.config.startTime = 0L;
				// Moves chapter from 1 to 4.
				bar.nextChapter();
				return;

			default:
				return;
			}

		case 4: // '\004'
			switch(bar.step)
			{
			case 0: // '\0'
				text = "\u683C\u7F57\uFF1A\u201C\u2026\u54FC\u2026\u771F\u4E0D\u6127\u662F\u5B59\u609F\u7A7A\u7684\u513F\u5B50\u554A\u2026\u4F46\u662F\u592A\u8FDF\u4E86\u2026\u5DF2\u7ECF\u6CA1\u4EBA\u80FD\u591F\u963B\u6B62\u2026\uFF01\u201D";
				bar.messageBox.setText(text);

				return;

			case 1: // '\001'
				text = "\u609F\u996D\u201C\u2026\u2026\uFF1F\u4EC0\u2026\u4EC0\u4E48\uFF1F\u2026\u600E\u4E48\u56DE\u4E8B\uFF01\u201D";
				bar.messageBox.setText(text);

				return;

			case 2: // '\002'
				text = "\u683C\u7F57\uFF1A\u201C\u2026\u611F\u53D7\u5230\u6050\u6016\u4E86\u5427\uFF01\u8FDF\u65E9\uFF0C\u6211\u7684\u6700\u9AD8\u6770\u4F5C\u4F1A\u6765\u6740\u6389\u4F60\u4EEC\u7684\uFF01\uFF01\u201D";
				bar.messageBox.setText(text);

				return;

			case 3: // '\003'
				text = "\u683C\u7F57\uFF1A\u201C\u2026\u54FC\u54FC\u54FC\u2026\u2026\u53EF\u60DC\u2026\u2026\u6211\u4E0D\u80FD\u4EB2\u773C\u770B\u89C1\u4E86\u2026\u2026\u201D";
				bar.messageBox.setText(text);

				return;

			case 4: // '\004'
				text = "\u683C\u7F57\u535A\u58EB\u7559\u4E0B\u6050\u6016\u7684\u9884\u8A00\u540E\u4E0E\u7814\u7A76\u6240\u4E00\u8D77\u81EA\u7206\u4E86\u3002\u5C71\u4E0A\u53EA\u7559\u4E0B\u4E86\u4E00\u7247\u5E9F\u589F\u2026\u2026";
				bar.messageBox.setText(text);

				return;

			case 5: // '\005'
				text = "\u4EBA\u4EEC\u90FD\u4EE5\u4E3A\u4EBA\u9020\u4EBA\u7684\u5A01\u80C1\u5DF2\u7ECF\u5B8C\u5168\u6D88\u5931\u4E86\u3002";
				bar.messageBox.setText(text);

				return;

			case 6: // '\006'
				text = "\u53EA\u6709\u609F\u996D\u5FC3\u4E2D\u8FD8\u5B58\u7591\u8651\u3002";
				bar.messageBox.setText(text);

				return;

			case 7: // '\007'
				text = "\u5728\u7814\u7A76\u6240\u5E9F\u589F\u7684\u5730\u4E0B\uFF0C\u4E00\u4E2A\u540D\u4E3A\u6C99\u9C81\u7684\u602A\u7269\u5DF2\u7ECF\u88AB\u6CE8\u5165\u4E86\u609F\u7A7A\u7684\u80FD\u91CF\uFF0C\u6B63\u5728\u6084\u6084\u7684\u6210\u957F\u7740\u2026";
				bar.messageBox.setText(text);

				return;

			case 8: // '\b'
				bar.reset();
				bar.config.startTime = 0L;
				// nextChapter has no case for 4, so chapter stays 4, and that value is saved; then
				// the screen is switched to 0.
				bar.nextChapter();
				GameCanvas.setScreen(0);
				break;
				
			default:
				break;
			}
			break;

		case 5: // '\005'
			return;
		}
	}

	private void nextChapter()
	{
		// At chapter 6 the screen is switched and the world released, with no state call and no
		// save.
		if(chapter == 6)
		{
			GameCanvas.setScreen(0);
			world.release();
			
			return;
		}
		// Passes the current static Config.state back through setState before the chapter changes.
		config.setState(Config.state);
		// Only 0 and 1 advance; any other chapter, such as 4, keeps its value.
		switch(chapter)
		{
		case 0: // '\0'
			chapter++;
			break;

		case 1: // '\001'
			chapter = 4;
			break;
		}
		GameStateStore.startLevel = 0;
		// Saved after the advance, so leaving chapter 0 stores slot 1.
		GameStateStore.saveSlot = chapter; 
		GameStateStore.save();
	}

	public final void tickTimeA()
	{
		// Keeps timeA no more than 60 ms old. The first call only records the time, and later
		// calls replace it once more than 60 ms have passed.
		now = FightCanvas.now();
		if(timeA == 0L)
		{
			timeA = now;
			return;
		}
		if(now - timeA > 60L)
		{
			timeA = now;
		}
	}

	public final void shakeA()
	{
		// Counts fadeX down by one per tick longer than 60 ms; starting at 2, two ticks bring it
		// to 0.
		now = FightCanvas.now();
		if(timeA == 0L)
		{
			timeA = now;
			return;
		}
		if(now - timeA > 60L)
		{
			// fadeX * 15 <= 0 is the same test as fadeX <= 0. At zero it returns without touching
			// timeA, so the old time stays and each later call passes the 60 ms test at once.
			if(fadeX * 15 <= 0)
			{
				return;
			}
			fadeX--;
			timeA = now;
		}
	}

	public final void tickTimeB()
	{
		// Same as tickTimeA, but for timeB, which it shares with shakeB.
		now = FightCanvas.now();
		if(timeB == 0L)
		{
			timeB = now;
			return;
		}
		if(now - timeB > 60L)
		{
			timeB = now;
		}
	}

	public final void shakeB()
	{
		// Counts fadeY down the way shakeA counts fadeX, but on the timeB clock.
		now = FightCanvas.now();
		if(timeB == 0L)
		{
			timeB = now;
			return;
		}
		if(now - timeB > 60L)
		{
			if(fadeY * 15 <= 0)
			{
				return;
			}
			fadeY--;
			timeB = now;
		}
	}

	// slides the sprite in from the right edge, 15 pixels per tick
	private void drawCharacterSprite(Graphics graphics)
	{
		// The first call only records timeC and draws nothing. After that, scrollStep grows by one
		// per tick longer than 60 ms until scrollStep * 15 reaches the sprite's width.
		now = FightCanvas.now();
		if(timeC == 0L)
		{
			timeC = now;
			return;
		}
		if(now - timeC > 60L)
		{
			if(scrollStep * 15 < characterSprite.width())
			{
				scrollStep++;
			}
			timeC = now;
		}
		// For width 60: scrollStep 1 gives x = 176 - 15 + 30 = 191, and 3 gives 161. At 4 the test
		// 60 < 60 fails, so x = 176 - 30 = 146, which matches what the sliding formula gives
		// there.
		characterSprite.draw(graphics, scrollStep * 15 < characterSprite.width() ? (176 - scrollStep * 15) + characterSprite.width() / 2 : 176 - characterSprite.width() / 2, world.game.groundY);
	}

	// pans the map from its right end back to the left edge
	private void scrollCamera()
	{
		now = FightCanvas.now();
		if(timeD == 0L)
		{
			// The first call puts scrollX at the right end, mapWidth - 176, and sets the step
			// count. For mapWidth 352 that is scrollX 176 and 1 + 176 / 5 = 36 steps.
			cameraStep = 1 + (world.game.mapWidth - 176) / 5;
			world.game.scrollX = world.game.mapWidth - 176;
			timeD = now;
			return;
		}
		// The pan advances at most once per 150 ms and stops when no steps are left.
		if(now - timeD <= 150L || cameraStep <= 0)
		{
			return;
		}
		cameraStep--;
		// Continuing the 352 example, the first step gives 35 * 5 = 175. The min keeps scrollX
		// from passing the right end, and the last step, 0, gives scrollX 0.
		world.game.scrollX = cameraStep * 5 <= world.game.mapWidth - 176 ? cameraStep * 5 : world.game.mapWidth - 176;
		// Keeps a stepped scrollX from going below 0.
		if(world.game.scrollX < 0)
		{
			world.game.scrollX = 0;
		}
		timeD = now;
	}
}
