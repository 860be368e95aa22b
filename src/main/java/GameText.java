/**
 * Holds every user-visible string of the game in static fields, so other classes read them as
 * GameText.name without keeping an instance. Apart from appName, which has an initializer, each
 * field stays null until the constructor runs and fills it; MagicalDragon creates an instance
 * before it builds GameScreen or any menu. Some of these strings are compared by reference
 * elsewhere, so the String objects stored here act as identifiers as well as text.
 */
public class GameText {

	//------- game Labels-----------------------------------------
	public static String appName="Magical Dragon", newGameLabel,  exitGameLabel, resumeLabel, doneLabel,
		giveUpLabel, highScoresLabel, helpLabel, settingsLabel, backLabel, okLabel, selectLabel,
		mainMenuLabel, yesLabel, noLabel, rowsLabel;
	
	/**
	 * The constructor fills all four menuLabels slots (0 Objective, 1 About, 2 Scoring, 3 Key
	 * Guide) but only waveHints 0 to 5, so slots 6 to 9 stay null.
	 */
	public static String[]  menuLabels=new String[4], waveHints=new String[10];
	
	/**
	 * Each row is a title and subtitle pair; rows 0 to 3 are filled, so row 4 holds two nulls.
	 */
	public static String[][] warningHints=new String[5][2];
	
	public static String enterNameHint, enterNameLabel, newScoreTitle, newHighScoreTitle, exitWarningTitle,
	   exitWarningText, soundsOnLabel,soundsOffLabel, pressAnyKeyText, loadingText,  bonusLabel, levelLabel, completedText,
	   scoreLabel, lastLabel, nextLabel, pauseText, gameOverText,
	   waveLabel, increasedPowerText, doubleFireText, extraLifeText, aboutText, keyGuideText,
	   storyText, scoringText, endingText, menuHintText, keyguideLabel, objectiveLabel, aboutLabel, scoringLabel;

	    /**
	     * A second instance assigns everything again; literal fields get the same interned
	     * objects, while scoringText, waveLabel, menuHintText and aboutText, built at run time,
	     * get new objects.
	     */
	    public GameText(){
	    	
	    	storyText  = "Long time ago when earth was witnessing its dark ages, Mazoumba the evil " +
	    		"sorcerer is trying to spread his power all over the world. " +
	    		"Mazomuba used his spell to convert all creatures to his side. " +
	    		"With no one else to stop this evil, Bandi the good wizard used " +
	    		"his magic to change himself into a dragon. He is well determined " +
	    		"to stop evil from absorbing the entire planet. ";
	    	
	    	waveHints[0] = " Waves of creatures are attacking our land. make sure they don't " +
	        		"live long enough to destroy it. ";
	    	waveHints[1] = " A monsterous hydra is spreading horror. Slay her. ";
	    	waveHints[2] =  " Mazoumba followers are gathering with one purpose: " +
	        		"destroying you. Make sure they don't succeed. ";
	    	waveHints[3] =  " Kill Mazoumba's giant octopus, otherwise you'll have " +
	        		"no chance to defeat Mazoumba. ";
	    	waveHints[4] = " Attack Mazoumba's homeland, and kill as many of his creatures as you can.";
	    	waveHints[5] = " Mazoumba has changed himself into a giant spider. Kill him before it is too late. ";
	    
	    	// new String makes a separate object with this text, so it is never == to a literal
	    	// with the same text.
	    	scoringText = new String("You will get 100 points for every " +
	    		"hit to any ship, whether it made the ship explode or not.");
	    	endingText = " Evil has been defeated, and forces of good prevailed. With the slaughter of " +
	    		"Mazoumba peace and order became permanent. But Bandi must be carefull because nobody knows what the future hides.";
	    	// warning hints
	    	warningHints[0][0] = "WATCH OUT!";
	    	warningHints[0][1] = "dangerous bugs!!";
	    	warningHints[1][0] = "CAREFUL!";
	    	warningHints[1][1] = "Hyrda!!";
	    	warningHints[2][0] = "WATCH OUT!";
	    	warningHints[2][1] = "Octopus!!";
	    	warningHints[3][0] = "CAREFUL!";
	    	warningHints[3][1] = "Giant Spider!!";
	    	waveLabel = new String("WAVE ");
	    	increasedPowerText = "Increased Power";
	    	doubleFireText = "Double Fire!";
	    	extraLifeText = "Extra Life";
	    	// Lines are split with \n; MagicalDragon shows this text in a StringItem on its key
	    	// guide form.
	    	keyGuideText =  "'LEFT SOFT' or '#' to access menu.\n" +
	    		"'4' or 'LEFT': Move dragon to the left.\n" +
	    		"'6' or 'RIGHT': Move dragon to the right.\n" +
	    		"'5' or FIRE: Charge/Release Fire.\n" +
	    		"'2' or 'UP': Move dragon forward.\n" +
	    		"'8' or 'DOWN': Move dragon backward.\n" +
	    		"'0': Pause/Resume game.\n";
	    	GameText.appName="Magical Dragon";
	    	// Plain assignment, not +=, so each run rebuilds aboutText from the start instead of
	    	// adding to an earlier run's text.
	    	aboutText = "Name: " + GameText.appName + " MIDlet";
	    	aboutText  += ".";
	    	aboutText += "\n Version: " +
	    		"1.0" + "\n Build: " +
	            "0" + ".\n " +
	    		GameText.appName+"" +
	    		"is a vertical shooter game.\n This MIDlet is copyrighted to Sample Studio 2004.\n" +
	    		"Web: www.samplestudio.example.\n" +
	    		" Email: support@samplestudio.example" +
	                "Warning: This computer program is protected by copyright law and international " +
	             "treaties. Unauthorized reproduction or distribution of this program or any portion " +
	             "of it may result in severe civil and criminal penalties and will be prosecuted to " +
	             "the maximum extend possible under the law.";
	    	
	    	menuHintText = new String("(#) Menu");
	    	
	    	// MagicalDragon uses slots 1 and 3 as main list entries and as form titles.
	    	GameText.menuLabels[0]="Objective"; GameText.menuLabels[1]="About"; 
	    	GameText.menuLabels[2]="Scoring"; GameText.menuLabels[3]="Key Guide";

	    	// MagicalDragon swaps one sound label for the other in its list and reads which one
	    	// was picked to set the sound flag.
	    	soundsOnLabel="Sounds: On"; soundsOffLabel="Sounds: Off";

	    	// levelLabel is overwritten later in this constructor, so readers get "Level:" without
	    	// the trailing space.
	    	GameText.bonusLabel="Bonus: "; levelLabel="Level: ";
	    	completedText="Completed"; scoreLabel="Score:"; rowsLabel="Rows:";
	    	GameText.pressAnyKeyText="Press any key"; loadingText="Loading ...";
	    	GameText.enterNameLabel="Enter Name:"; 
	    	GameText.enterNameHint="Your name (max. 3 char):"; GameText.newScoreTitle="New Score"; 
	    	GameText.newHighScoreTitle="New High Score("; okLabel="Ok"; selectLabel="Select";
	    	
	    	keyguideLabel = "Keyguide"; objectiveLabel="Objective"; aboutLabel="About"; scoringLabel="Scoring";
	    	
	    	// MagicalDragon matches picked list entries and command labels against these fields by
	    	// reference, so they must keep these objects while its menus exist.
	    	GameText.newGameLabel="New Game"; GameText.exitGameLabel="Exit Game"; GameText.resumeLabel="Resume Game";
	    	GameText.doneLabel="Done"; GameText.giveUpLabel="Give up"; GameText.highScoresLabel="High Scores";
	    	GameText.helpLabel="Help. ."; GameText.settingsLabel="Settings. ."; GameText.backLabel="Back";
	    	GameText.mainMenuLabel="Main Menu"; GameText.yesLabel="Yes"; GameText.noLabel="No";

	    	GameText.exitWarningTitle="Warning!";
	    	GameText.exitWarningText="You are about to exit the program! Are you sure?";
	    	// - labels for in game menu and play field
	    	levelLabel = "Level:";
	    	lastLabel = "Last"; scoreLabel = "Score:"; nextLabel="Next";
	    	pauseText = "PAUSE"; gameOverText = "GAME OVER";

	    }
	    
}
