package unnamed;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class ExploreTest
{
	static void dump() throws Exception
	{
		GameScene s = Phone.scene();
		GameCanvas r = Phone.root();
		if(s == null)
		{
			System.out.println("no scene");
			return;
		}
		System.out.println("screen " + s.screenType + " lib " + s.libraryId + " ls " + s.loadState + " phase " + s.phase + " value " + s.value + " lang " + r.language + " idx " + r.libraries.index + " mode " + r.mode);
		if(s.menu instanceof Controller)
		{
			Controller m = (Controller)s.menu;
			System.out.println(" menu sel " + m.selectedIndex + " n " + m.childCount);
			for(int i = 0; i < m.childCount; i++)
			{
				Node n = m.child(i);
				if(n instanceof Controller)
				{
					Controller c = (Controller)n;
					String sub = c.childCount > 1 && c.child(1) instanceof Controller ? " list sel " + ((Controller)c.child(1)).selectedIndex + " act " + ((Controller)c.child(1)).action : "";
					System.out.println("  " + i + " kind " + c.kind + " action " + c.action + " vis " + c.visible + " text " + text(c) + sub);
				}
			}
		}
		if(s.leftSoftkey != null)
			System.out.println(" left " + s.leftSoftkey.action + " " + text(s.leftSoftkey) + " vis " + s.leftSoftkey.visible + " / right " + s.rightSoftkey.action + " " + text(s.rightSoftkey) + " vis " + s.rightSoftkey.visible);
		if(s.screenType == 14 && ((Controller)s.menu).item(0).child(1) instanceof Controller)
		{
			Node box = ((Controller)((Controller)s.menu).item(0).child(1)).child(3);
			System.out.println(" box " + box.getClass().getSimpleName() + " input " + (box instanceof GameCanvas ? new String(((GameCanvas)box).input.bytes, "ISO-8859-1") + "| caps " + ((GameCanvas)box).playing + " delay " + ((GameCanvas)box).delay : ""));
		}
 		GameObject st = r.settings;
		System.out.println(" settings sel " + st.selection + " option " + st.option + " parts " + st.parts.slots[0] + "," + st.parts.slots[1] + " total " + st.total + " marked " + st.marked + " enabled " + st.enabled + " stage " + r.race.stage);
 		GameObject race = r.race;
		Board b = race.player().scores;
		StringBuilder cells = new StringBuilder();
		for(int i = 0; i < 39; i++)
			cells.append(b.cells[i]).append(i % 3 == 2 ? " | " : ",");
		System.out.println(" race stage " + race.stage + " enabled " + race.enabled + " packed " + Integer.toHexString(race.packed) + " row " + b.row + " col " + b.column + " score " + b.score + " cells " + cells);
		System.out.println(" Label.code " + new String(Label.code.bytes, "ISO-8859-1") + " premium " + Label.premium + " name " + r.playerName + " focus " + (r.root == null ? null : r.root.getClass().getSimpleName()));
		if(s.screenType == 2 || s.screenType == 0 || s.screenType == 10 || s.screenType == 17 || s.screenType == 5 || s.screenType == 16 || s.screenType == 18)
			labels(s.rootPanel, "  ");
		if(s.headerLabel != null)
			System.out.println(" header " + text(s.headerLabel));
	}

	static void labels(Node n, String indent) throws Exception
	{
		if(n == null || !n.visible)
			return;
		if(n instanceof Label && ((Label)n).text != null)
			System.out.println(indent + "'" + new String(((Label)n).text.bytes, "ISO-8859-1").trim() + "'");
		if(n instanceof Controller)
			for(int i = 0; i < ((Controller)n).childCount; i++)
				labels(((Controller)n).child(i), indent + " ");
	}

	static String text(Node n) throws Exception
	{
		if(n instanceof Label && ((Label)n).text != null)
			return new String(((Label)n).text.bytes, "ISO-8859-1");
		if(n instanceof Controller)
			for(int i = 0; i < ((Controller)n).childCount; i++)
			{
				String t = text(((Controller)n).child(i));
				if(t != null)
					return t;
			}
		return null;
	}

	@Test
	public void explore() throws Exception
	{
		String props = System.getProperty("jad", "");
		Phone.start(props.length() == 0 ? new String[0] : props.split(";"));
		for(String c : System.getProperty("cmd", "").split(" +"))
		{
			System.out.println("> " + c);
			try
			{
				if(c.startsWith("w"))
					Phone.await(Integer.parseInt(c.substring(1)));
				else if(c.equals("d"))
					dump();
				else if(c.equals("u"))
					Phone.up();
				else if(c.equals("dn"))
					Phone.down();
				else if(c.equals("l"))
					Phone.left();
				else if(c.equals("r"))
					Phone.right();
				else if(c.equals("f"))
					Phone.fire();
				else if(c.equals("ls"))
					Phone.press(Phone.LEFT_SOFT);
				else if(c.equals("rs"))
					Phone.press(Phone.RIGHT_SOFT);
				else if(c.equals("c"))
					Phone.press(Phone.CLEAR);
				else if(c.equals("*"))
					Phone.press(Canvas.KEY_STAR);
				else if(c.equals("#"))
					Phone.press(Canvas.KEY_POUND);
				else if(c.matches("[0-9]"))
					Phone.press(Canvas.KEY_NUM0 + c.charAt(0) - '0');
				else if(c.startsWith("s"))
					Thread.sleep(Integer.parseInt(c.substring(1)));
				else if(c.equals("R"))
					Phone.restart();
				else if(c.startsWith("T"))
				{
					long end = System.currentTimeMillis() + Integer.parseInt(c.substring(1));
					String last = "";
					while(System.currentTimeMillis() < end)
					{
						GameScene sc = Phone.scene();
						String now = sc == null ? "none" : sc.screenType + "/" + sc.loadState + "/" + sc.phase;
						if(!now.equals(last))
							System.out.println("  at " + (end - System.currentTimeMillis()) + " " + now);
						last = now;
						Thread.sleep(20);
					}
				}
				else if(c.startsWith("S"))
				{
					final int st = Integer.parseInt(c.substring(1));
					Phone.until("stage " + st, new Phone.Check()
					{
						public boolean ok()
						{
							return Phone.root().race.stage == st;
						}
					});
				}
				else if(c.startsWith("A"))
				{
					final int a = Integer.parseInt(c.substring(1));
					Phone.until("left action " + a, new Phone.Check()
					{
						public boolean ok()
						{
							GameScene sc = Phone.scene();
							return sc != null && sc.leftSoftkey != null && sc.leftSoftkey.action == a && sc.leftSoftkey.visible;
						}
					});
				}
				else if(c.startsWith("B"))
				{
					for(int n = Integer.parseInt(c.substring(1)); n > 0; n--)
					{
						long t0 = System.currentTimeMillis();
						Phone.bowl(128, 200, 128);
						GameObject race = Phone.root().race;
						Board b = race.player().scores;
						if(race.stage == 8)
							n = 0;
						System.out.println("  ball in " + (System.currentTimeMillis() - t0) + " ms: stage " + race.stage + " row " + b.row + " col " + b.column + " score " + b.score + " packed " + Integer.toHexString(race.packed));
					}
				}
				else if(c.startsWith("c"))
					Phone.choose(Integer.parseInt(c.substring(1)));
				else if(c.equals("P"))
				{
					long end = System.currentTimeMillis() + 3000;
					String last = "";
					while(System.currentTimeMillis() < end)
					{
						StringBuilder b = new StringBuilder();
						GameCanvas r = Phone.root();
						for(Node n = r.firstChild; n != null; n = n.next)
							b.append(n.getClass().getSimpleName()).append(n instanceof GameScene ? "" + ((GameScene)n).screenType : "").append(n.visible ? "+" : "-").append(' ');

						if(!b.toString().equals(last))
							System.out.println("  at " + (end - System.currentTimeMillis()) + " " + b);
						last = b.toString();
						Thread.sleep(2);
					}
				}
				else if(c.equals("RS"))
				{
					for(String n : javax.microedition.rms.RecordStore.listRecordStores())
					{
						javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore(n, false);
						System.out.println("  store " + n + " records " + rs.getNumRecords() + " size " + rs.getSize());
						javax.microedition.rms.RecordEnumeration e = rs.enumerateRecords(null, null, false);
						while(e.hasNextElement())
						{
							int id = e.nextRecordId();
							byte[] d = rs.getRecord(id);
							StringBuilder hx = new StringBuilder();
							for(int i = 0; i < Math.min(40, d.length); i++)
								hx.append(Integer.toHexString(d[i] & 0xff)).append(' ');
							System.out.println("   rec " + id + " len " + d.length + ": " + hx);
						}
						rs.closeRecordStore();
					}
				}
				else if(c.equals("t"))
					System.out.println("screen " + Phone.screen());
			}
			catch(Throwable e)
			{
				System.out.println("FAILED " + e);
				dump();
				break;
			}
		}
	}
}
