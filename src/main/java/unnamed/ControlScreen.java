/*
 * A menu scene that keeps the canvas sub-state and the controller's selected option in step. setup
 * turns the canvas's current sub-state into a menu option, and handleAction turns action codes
 * back into sub-states, switching only when the target differs and then reopening the main menu.
 */
package unnamed;

public final class ControlScreen extends GameScene
{
	public ControlScreen()
	{
		super(16, 3);
	}


	public final void setup()
	{
		super.setup();
		int option = 0;
		GameCanvas canvas = (GameCanvas)GameObject.app.canvas;
		switch(canvas.current)
		{
		case 3: // '\003'
			option = 0;
			break;

		case 4: // '\004'
			option = 4;
			break;

		case 5: // '\005'
			option = 1;
			break;

		case 7: // '\007'
			option = 2;
			break;

		case 8: // '\b'
			option = 3;
			break;

		case 6: // '\006'
		default:
			option = 0;
			break;
		}
		((Controller)menu).setOption(option, true);
	}

	public final boolean handleAction(int i)
	{
		GameCanvas canvas = (GameCanvas)GameObject.app.canvas;
		// Listed codes return true. Any other code goes to the superclass, and its result is
		// returned.
		boolean flag = true;
		byte subState = -1;
		switch(i)
		{
		case 97: // 'a'
			subState = 4;
			break;

		case 95: // '_'
			subState = 7;
			break;

		case 96: // '`'
			subState = 8;
			break;

		case 94: // '^'
			subState = 5;
			break;

		case 93: // ']'
			subState = 3;
			break;

		default:
			flag = super.handleAction(i);
			break;
		}
		if(subState != -1)
		{
			if(subState != canvas.current)
				canvas.setSubState(subState);
			canvas.openMainMenu();
		}
		return flag;
	}
}
