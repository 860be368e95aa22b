/*
 * Runs the game as a MIDlet: the constructor prepares texts and shows the game canvas, and
 * buildMenus loads the saved sound flag and builds the main list and the about and key guide forms
 * while advancing the loading bar. commandAction handles every choice from those screens by
 * comparing label Strings by reference, switching screens, game states or the sound flag.
 * showInGameMenu and showMainMenu reshape the same list between its in-game and start-up forms.
 * buildMenus must run before these, since mainMenu is null until then.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class MagicalDragon extends MIDlet implements CommandListener {

	public Display display;
	public GameScreen gameCanvas;
	public int counter = 0;

	public Command yesCommand, noCommand, doneCommand;
	private Command backCommand;
	public GameText texts;

	public List mainMenu;
	public StringItem aboutItem, keyGuideItem;
	public Form aboutForm, keyGuideForm;

	/**
	 * GameText is created before GameScreen so the static labels exist before the canvas is built.
	 */
	public MagicalDragon() {
		display = Display.getDisplay(this);
		texts = new GameText();
		gameCanvas = new GameScreen(this);
		display.setCurrent(gameCanvas);
	}

	/**
	 * Each loadProgress step is followed by refreshScreen so the canvas can redraw its bar; the
	 * last step jumps straight to introBarMax.
	 */
	public void buildMenus() { // build all lists and forms

		GameScreen.loadProgress = 1;
		gameCanvas.initGame();

		GameScreen.loadProgress++;
		gameCanvas.refreshScreen();

		GameScreen.loadProgress++;
		gameCanvas.refreshScreen();

		// build labels
		yesCommand = new Command(GameText.yesLabel, Command.SCREEN, 1);
		noCommand = new Command(GameText.noLabel, Command.BACK, 1);

		doneCommand = new Command(GameText.doneLabel, Command.BACK, 0); // back
																		// command
		backCommand = new Command(GameText.backLabel, Command.BACK, 0); // back
																		// command

		GameScreen.loadProgress++;
		gameCanvas.refreshScreen();

		// sound on / off
		RecordStore rs = null;

		// - load sound setting from storage
		try { // open an existing store
			// The store holds one record, id 1, of one byte: 1 means sound on, any other value
			// off; a first run seeds it with 1. If a store call throws, soundOn keeps its prior
			// value.
			rs = RecordStore.openRecordStore("MagicalDragonSettings", true);

			byte[] data;
			data = new byte[1];

			if (rs.getNumRecords() < 1) { // add record to store
				data[0] = 1;
				GameScreen.soundOn = true;
				rs.addRecord(data, 0, data.length);
			} else { // get data from store

				rs.getRecord(1, data, 0);
				if (data[0] == 1)
					GameScreen.soundOn = true; // sound on, if 1, else off
				else
					GameScreen.soundOn = false;
			}

			rs.closeRecordStore();
		} // open store
		catch (Exception e) {
		}

		GameScreen.loadProgress++;
		gameCanvas.refreshScreen();

		// build main List
		mainMenu = new List(GameText.appName, List.IMPLICIT);
		// Inserts at index 1 push earlier ones down, giving New Game, Key Guide, the sound label,
		// About, then High Scores unless deviceType is 1, then Exit Game.
		mainMenu.append(GameText.newGameLabel, null); // 0
		mainMenu.insert(1, GameText.menuLabels[1], null);
		if (GameScreen.soundOn)
			mainMenu.insert(1, GameText.soundsOnLabel, null);
		else
			mainMenu.insert(1, GameText.soundsOffLabel, null);

		mainMenu.insert(1, GameText.menuLabels[3], null);
		if (GameScreen.deviceType != 1)
			mainMenu.append(GameText.highScoresLabel, null);
		mainMenu.append(GameText.exitGameLabel, null);
		mainMenu.setCommandListener(this);

		// form for about text
		aboutItem = new StringItem("", "");
		aboutItem.setText(GameText.aboutText);
		aboutForm = new Form("");
		aboutForm.setTitle(GameText.menuLabels[1]);
		aboutForm.addCommand(backCommand);
		aboutForm.append(aboutItem);
		aboutForm.setCommandListener(this);

		// form for keyguide screen
		keyGuideItem = new StringItem("", "");
		keyGuideItem.setText(GameText.keyGuideText);
		keyGuideForm = new Form("");
		keyGuideForm.setTitle(GameText.menuLabels[3]);
		keyGuideForm.addCommand(backCommand);
		keyGuideForm.append(keyGuideItem);
		keyGuideForm.setCommandListener(this);

		GameScreen.loadProgress=GameScreen.introBarMax;
		gameCanvas.refreshScreen();
		GameScreen.playSound(0);
	}

	public void destroyApp(boolean unconditional) {
		display.setCurrent(null);
		notifyDestroyed();
	}

	public void commandAction(Command c, Displayable d) {
		String label;
		int i;
		Form form;

		// A list pick yields the selected entry's text; a form command yields its own label, one
		// of yes, no, done or back.
		if (d == mainMenu)
			label = mainMenu.getString(mainMenu.getSelectedIndex());
		else
			label = c.getLabel();

		// Every match uses ==, so a branch runs only when the String is the same object as the
		// GameText field; equal text in another object matches nothing.
		if (label == (GameText.exitGameLabel)) {
			form = new Form(GameText.exitWarningTitle);
			form.append(new StringItem("", GameText.exitWarningText));
			form.addCommand(noCommand);
			form.addCommand(yesCommand);
			form.setCommandListener(this);
			display.setCurrent(form);
		} else if (label == GameText.yesLabel) {
			RecordStore rs = null;

			// -save parameters to storage
			try { // open an existing store
				rs = RecordStore.openRecordStore("MagicalDragonSettings", true);

				byte[] data;
				data = new byte[1];

				if (GameScreen.soundOn)
					data[0] = 1;
				else
					data[0] = 0;

				// The sound flag is written only on this path, so toggles are not stored by this
				// class otherwise.
				rs.setRecord(1, data, 0, data.length);

				rs.closeRecordStore();
			} // open store
			catch (Exception e) {
			}

			destroyApp(false);
		} else if (label == (GameText.noLabel)) {
			display.setCurrent(mainMenu);
		} else if (label == (GameText.newGameLabel)) {
			// gameState is set to 4 again after resetGame and the collection, so it is 4 when the
			// canvas is shown.
			GameScreen.gameState = 4;
			gameCanvas.resetGame();
			gameCanvas.waitingForInput = true;
			// run garbage collector to free memory
			System.gc();
			GameScreen.gameState = 4;
			display.setCurrent(gameCanvas);
			showInGameMenu();
		} else if (label == (GameText.giveUpLabel)) {
			showMainMenu();
			display.setCurrent(mainMenu);
		}

		else if (label == (GameText.helpLabel)) {
			// no action for help
			} else if (label == (GameText.mainMenuLabel)) {
					display.setCurrent(mainMenu);

			} else if( label == (GameText.resumeLabel)) {
						gameCanvas.resumeGame();
						display.setCurrent(gameCanvas);
		
					} else if (label == (GameText.highScoresLabel)) {
						System.gc();
						GameScreen.gameState = 14;
						display.setCurrent(gameCanvas);
			
					} else if (label == (GameText.doneLabel)) {
						GameScreen.gameState = 14;
						display.setCurrent(gameCanvas);
			
					} else if (label == GameText.soundsOnLabel ) {
						// The entry is renamed in place, so the toggle keeps its position; soundOn
						// then follows the label just picked.
						for (i = 0; i < mainMenu.size(); i++)
							if (mainMenu.getString(i) == GameText.soundsOnLabel)
								mainMenu.set(i, GameText.soundsOffLabel, null);
			
						GameScreen.soundOn = false;
					}
			
					else if (label == GameText.soundsOffLabel) {
						for (i = 0; i < mainMenu.size(); i++)
							if (mainMenu.getString(i) == GameText.soundsOffLabel)
								mainMenu.set(i, GameText.soundsOnLabel, null);
			
						GameScreen.soundOn = true;
					}
			
					else if (label == GameText.menuLabels[1]) {
						display.setCurrent(aboutForm);
					}
			
					else if (label == GameText.menuLabels[3]) {
						display.setCurrent(keyGuideForm);
					}
			
					else if (label == (GameText.backLabel)) {
						display.setCurrent(mainMenu);
					}
	}

	public void startApp() { // called when app is started or restarted
	}

	public void pauseApp() {
	} // called when app is paused

	/**
	 * Inserting Give up then Resume at 0 puts Resume first. Example: New Game, Key Guide, Sounds,
	 * About, High Scores, Exit Game becomes Resume Game, Give up, Key Guide, Sounds, About, Exit
	 * Game.
	 */
	public void showInGameMenu() {
		mainMenu.insert(0, GameText.giveUpLabel, null); // 0: give up
		mainMenu.insert(0, GameText.resumeLabel, null); // 0: resume game
		removeItem(mainMenu, GameText.newGameLabel);
		removeItem(mainMenu, GameText.highScoresLabel);
	}

	/**
	 * Deletes only the first entry that is the same object as item; the break stops the loop once
	 * delete shifts later indexes. With no match the list is unchanged.
	 */
	public void removeItem(List list, String item) {
		int i;

		for (i = 0; i < list.size(); i++)
			if (list.getString(i) == item) {
				list.delete(i);
				break;
			}
	}

	/**
	 * High Scores is removed and appended, so it ends after Exit Game even when deviceType is 1.
	 * Example: the in-game list becomes New Game, Key Guide, Sounds, About, Exit Game, High
	 * Scores.
	 */
	public void showMainMenu() {
		removeItem(mainMenu, GameText.resumeLabel);
		removeItem(mainMenu, GameText.giveUpLabel);
		removeItem(mainMenu, GameText.highScoresLabel);
		mainMenu.insert(0, GameText.newGameLabel, null);
		mainMenu.append(GameText.highScoresLabel, null);
	}

	public void showMainList() {
		display.setCurrent(mainMenu);
	}

}
