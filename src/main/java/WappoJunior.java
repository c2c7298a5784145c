/*
 * Entry MIDlet that builds one GameScreen, hands it to the menu superclass, shows the settings and
 * loads the saved scores in its constructor. Lifecycle calls start or stop the canvas through its
 * running flag. Each menu callback first stops the game loop with the same handshake, then changes
 * the canvas state, switches running back on and shows the canvas again.
 */
import com.garnolin.game.wappo.GameScreen;
import com.garnolin.game.wappo.TextResources;
import com.garnolin.game.wappo.WappoMenuMidlet;

public class WappoJunior extends WappoMenuMidlet {
	private GameScreen gameCanvas=null;

	public WappoJunior() {
		try {
			gameCanvas = new GameScreen(this);
			gameCanvas.setAppState((byte) 1);
			super.setGameData(gameCanvas);
			super.showSettings();

			super.loadScoresIntoList(); 

		} catch(Exception e) {System.out.println("error in cons midlet  "+ e );}
	}

	public void startApp() {
		try
		{
			display.setCurrent(gameCanvas); 
			gameCanvas.running=true;
		}
		catch (Exception e) {
			// The constructor swallows its errors, so a failed build leaves gameCanvas null and
			// the resulting exception ends the app here with an error text.
			this.exitWithError(TextResources.getText((short) 96));
		}
	}

	public void pauseApp() {
		gameCanvas.running=false;
		notifyPaused();
	}

	public void destroyApp(boolean unconditional) {
		try
		{
			// Errors while tearing down are ignored so notifyDestroyed is still reached.
			display.setCurrent(null);
			gameCanvas.stopMusic();
			gameCanvas = null;
		}
		catch (Exception e) 
		{
		}
		notifyDestroyed();
	}

	protected void startLevel(int selectedSlot) {
		gameCanvas.tick=100;

		// Keeps clearing running and yielding until the canvas reports sleeping, so the state
		// below changes only while its loop is idle; the wait has no timeout.
		do
		{
			gameCanvas.running = false;
			Thread.yield();
		}while(!gameCanvas.sleeping);

		gameCanvas.setScore(gameCanvas.getSlotScore(this.selectedSlot));
		// Practice mode is off here and on in startTutorial; endGame offers score entry only when
		// it is off.
		gameCanvas.practiceMode=false;
		gameCanvas.setAppState((byte) 2);
		gameCanvas.running=true;
		display.setCurrent(gameCanvas); //refresh the screen another time
	}

	protected void startTutorial() {
		gameCanvas.tick=100;
		do
		{
			gameCanvas.running = false;
			Thread.yield();
		}while(!gameCanvas.sleeping);

		gameCanvas.practiceMode=true;
		gameCanvas.setAppState((byte) 2);		
		gameCanvas.running = true;
		display.setCurrent(gameCanvas); //refresh the screen another time

	}

	protected void restartLevel() {
		do
		{
			gameCanvas.running = false;
			Thread.yield();
		}while(!gameCanvas.sleeping);

		gameCanvas.setAppState((byte) 2);
		gameCanvas.running=true;
		display.setCurrent(gameCanvas); //refresh the screen another time
	}

	protected void skipTutorial() {
		do
		{
			gameCanvas.running = false;
			Thread.yield();
		}while(!gameCanvas.sleeping);

		// Sets the selected slot's level to 1 and saves it. A failed save is ignored and the
		// game still starts.
		gameCanvas.setSlotLevel(selectedSlot, 1);

		try
		{	 
			gameCanvas.saveSettings();
		}
		catch(Exception e)
		{

		} 

		gameCanvas.setAppState((byte) 2);
		gameCanvas.running=true;
		display.setCurrent(gameCanvas); //refresh the screen another time

	}

	protected void endGame(boolean showDialog) {
		do
		{
			gameCanvas.running = false;
			Thread.yield();
		}while(!gameCanvas.sleeping);

		// see if the current score is the new high score
		gameCanvas.setAppState((byte) 1);

		// Score entry opens only for a requested dialog, a score above the best and a non-practice
		// game; otherwise the canvas resumes at once in state 1.
		if(showDialog&&(gameCanvas.getScore() > gameCanvas.getBestScore())&&(gameCanvas.practiceMode==false)) {
			this.showScoreEntry(gameCanvas.getScore());
		}
		else
		{
			gameCanvas.running = true;
			display.setCurrent(gameCanvas);
		}

	}

	protected void resumeGame()
	{
		gameCanvas.resume();
		display.setCurrent(gameCanvas);
	}

	protected void pauseGame()
	{
		gameCanvas.pause();
	}

	protected void exitGame() {
		try
		{
			gameCanvas.stopThread();
		}
		catch(Exception e)
		{
		}		
	}

	protected String getHelpText()
	{
		return TextResources.getText((short) 0);
	}

	protected String getGameTitle()
	{
		return "Wappo Junior";
	}

}
