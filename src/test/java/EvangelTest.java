/*
 * Runs the Evangel MIDlet end to end inside MicroEmulator's headless host. The tests press game
 * keys and fire commands by their labels, then read the reader canvas's private fields by
 * reflection to check titles, text, scroll offsets and stored settings. start clears the emulator
 * folder under a class-wide temporary home before launching, and restart relaunches on whatever
 * store the previous run left. Every action ends in sync, so assertions read state only after the
 * host's event thread has caught up. Host state is static and shared, so each launch must replace
 * the current MIDlet before the next test can use it.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Runs the MIDlet in MicroEmulator's headless host and drives it through the host's keys and
 * commands. Each test starts with a new record store, in a temporary home folder.
 */
public class EvangelTest {

	/**
	 * One folder serves the whole class and is removed after the last test, so isolation comes
	 * from start deleting its emulator subfolder, not from a new folder per test.
	 */
	@ClassRule
	public static TemporaryFolder home = new TemporaryFolder();

	/**
	 * Matthew chapter 1 with numbering off: three verses joined by single spaces.
	 */
	private static final String TEXT_1_1 = "Матфей, глава 1, стих 1. Матфей, глава 1, стих 2."
			+ " Матфей, глава 1, стих 3.";

	/** запускает программу с новым хранилищем настроек */
	private static Reader start() throws Exception {
		// Deleting .microemulator under this home before launch is what gives the empty store;
		// restart skips both steps and so keeps it.
		System.setProperty("user.home", home.getRoot().getPath());
		delete(new File(home.getRoot(), ".microemulator"));
		return restart();
	}

	/**
	 * Children go first because File.delete does nothing on a non-empty directory; listFiles gives
	 * null for a plain or missing file, which ends the recursion, and failed deletes are ignored.
	 */
	private static void delete(File file) {
		File[] files = file.listFiles();
		for (int i = 0; files != null && i < files.length; i++)
			delete(files[i]);
		file.delete();
	}

	/** запускает программу так же, как хост, с хранилищем прошлого запуска */
	private static Reader restart() throws Exception {
		// The old MIDlet can still be registered for a while, so the wait below compares against
		// it to tell the new launch apart.
		Object before = MIDletBridge.getCurrentMIDlet();
		Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "Evangel"});
		// Polls at most 200 times at 20 ms, about four seconds; a timeout is not reported here,
		// but the cast below fails if the screen is something other than a Reader.
		for (int i = 0; i < 200 && (MIDletBridge.getCurrentMIDlet() == before || !(screen() instanceof Reader)); i++)
			Thread.sleep(20);
		sync();
		return (Reader) screen();
	}

	private static DisplayAccess host() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	private static Displayable screen() {
		return host().getCurrent();
	}

	/** ждёт, пока хост обработает все события и перерисует экран */
	private static void sync() throws Exception {
		// Each round queues a marker with callSerially and waits for the event thread to run it,
		// so everything queued earlier has been handled; it then forces pending repaints. The
		// second round catches work posted by handlers or painting in the first.
		for (int i = 0; i < 2; i++) {
			final CountDownLatch done = new CountDownLatch(1);
			host().getDisplay().callSerially(new Runnable() {
				public void run() {
					done.countDown();
				}
			});
			done.await();
			host().serviceRepaints();
		}
	}

	private static void key(int gameAction) throws Exception {
		// The key code comes from the canvas for the game action, so tests do not depend on the
		// device's key map; the current screen must be a Canvas.
		int code = ((Canvas) screen()).getKeyCode(gameAction);
		host().keyPressed(code);
		host().keyReleased(code);
		sync();
	}

	private static void command(String label) throws Exception {
		// Only the current screen's commands are searched, and the first one whose label matches
		// is fired; the test fails if none does.
		Vector commands = host().getCurrentUI().getCommandsUI();
		for (int i = 0; i < commands.size(); i++) {
			Command command = ((CommandUI) commands.elementAt(i)).getCommand();
			if (command.getLabel().equals(label)) {
				host().commandAction(command, screen());
				sync();
				return;
			}
		}
		fail("no command " + label + " on " + screen());
	}

	/**
	 * getDeclaredField finds only fields declared on the object's own class, not inherited ones.
	 */
	private static Object field(Object object, String name) throws Exception {
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}

	private static int number(Reader reader, String name) throws Exception {
		return ((Integer) field(reader, name)).intValue();
	}

	/**
	 * Works only when the current screen's class declares a field named title, as the Reader does.
	 */
	private static String title() throws Exception {
		return (String) field(screen(), "title");
	}

	private static void setText(final Reader reader, final String text) throws Exception {
		// The text is set on the event thread so it cannot race painting or key handling.
		host().getDisplay().callSerially(new Runnable() {
			public void run() {
				reader.setText("Текст", text);
			}
		});
		sync();
	}

	/** текст в сто двадцать слов, много длиннее экрана */
	private static String longText() {
		// Gives "слово" and then "слово1" to "слово119".
		StringBuffer s = new StringBuffer("слово");
		for (int i = 1; i < 120; i++)
			s.append(" слово").append(i);
		return s.toString();
	}

	private static boolean atEnd(Reader reader) throws Exception {
		// scrollY is zero or negative; textHeight - scrollY is how far down the view reaches. For
		// example, textHeight 200 and scrollY -300 reach 500, which is the end once contentHeight
		// is 500 or less.
		return number(reader, "textHeight") - number(reader, "scrollY") >= number(reader, "contentHeight");
	}

	/**
	 * bookIndex is the zero-based position in the choice, with 0 for Matthew; the chapter is typed
	 * as text.
	 */
	private static void goTo(int bookIndex, String chapter) throws Exception {
		command("Переход");
		Form form = (Form) screen();
		((ChoiceGroup) form.get(0)).setSelectedIndex(bookIndex, true);
		((TextField) form.get(1)).setString(chapter);
		command("Читать");
	}

	@Test
	public void startOpensFirstChapterOfMatthew() throws Exception {
		Reader reader = start();
		assertEquals("Матфей, глава 1", title());
		assertEquals(TEXT_1_1, field(reader, "text"));

		// The host pauses the MIDlet, as for a call, and then starts it again.
		key(Canvas.GAME_B);
		// The pause and resume come after moving to chapter 2, so the check shows that resuming
		// keeps the same canvas and chapter.
		MIDletBridge.getMIDletAccess().pauseApp();
		MIDletBridge.getMIDletAccess().startApp();
		sync();
		assertSame(reader, screen());
		assertEquals("Матфей, глава 2", title());
	}

	@Test
	public void chapterTextIsDecodedAndNumberedWhenNumberingIsOn() throws Exception {
		Reader reader = start();
		command("Настройки");
		((ChoiceGroup) ((Form) screen()).get(1)).setSelectedIndex(0, true);
		command("Сохранить");
		assertEquals("1. Матфей, глава 1, стих 1. 2. Матфей, глава 1, стих 2. 3. Матфей, глава 1, стих 3.",
				field(reader, "text"));
		Method loadText = Evangel.class.getDeclaredMethod("loadText", int.class, int.class);
		loadText.setAccessible(true);
		// Books are counted from 1 here, as in the stored position, so this asks for Matthew
		// chapter 29, one past its last, and expects empty text.
		assertEquals("", loadText.invoke(MIDletBridge.getCurrentMIDlet(), 1, 29));
	}

	@Test
	public void handScrollingStopsAtBothEndsAndTurnsThePageAtTheEnd() throws Exception {
		Reader reader = start();
		setText(reader, longText());
		int line = number(reader, "lineHeight");
		int page = number(reader, "textHeight");
		// DOWN moves one line; two UPs from there show the offset stops at 0. RIGHT and LEFT do
		// the same by a page of textHeight.
		key(Canvas.DOWN);
		assertEquals(-line, number(reader, "scrollY"));
		key(Canvas.UP);
		key(Canvas.UP);
		assertEquals(0, number(reader, "scrollY"));
		key(Canvas.RIGHT);
		assertEquals(-page, number(reader, "scrollY"));
		key(Canvas.LEFT);
		key(Canvas.LEFT);
		assertEquals(0, number(reader, "scrollY"));
		for (int i = 0; i < 100 && !atEnd(reader); i++)
			key(Canvas.DOWN);
		int end = number(reader, "scrollY");
		// At the end, DOWN neither scrolls nor turns the page; RIGHT then opens the next chapter.
		key(Canvas.DOWN);
		assertEquals(end, number(reader, "scrollY"));
		assertEquals("Текст", title());
		key(Canvas.RIGHT);
		assertEquals("Матфей, глава 2", title());
	}

	@Test
	public void autoScrollMovesChangesSpeedAndStops() throws Exception {
		Reader reader = start();
		command("Настройки");
		((ChoiceGroup) ((Form) screen()).get(2)).setSelectedIndex(3, true);
		command("Сохранить");
		setText(reader, longText());
		key(Canvas.FIRE);
		for (int i = 0; i < 100 && number(reader, "scrollY") == 0; i++)
			Thread.sleep(20);
		assertTrue(number(reader, "scrollY") < 0);
		// Automatic scrolling moves in whole lines.
		assertEquals(0, number(reader, "scrollY") % number(reader, "lineHeight"));
		// The delay index starts at 8; UP lowers it to 7, and ten DOWN presses would reach 17 but
		// stop at 15.
		key(Canvas.UP);
		assertEquals(7, reader.getDelayIndex());
		for (int i = 0; i < 10; i++)
			key(Canvas.DOWN);
		assertEquals(15, reader.getDelayIndex());
		// Waits up to ten seconds for scrolling to stop by itself at the end.
		for (int i = 0; i < 500 && ((Boolean) field(reader, "scrolling")).booleanValue(); i++)
			Thread.sleep(20);
		assertTrue(atEnd(reader));
		assertFalse(((Boolean) field(reader, "scrolling")).booleanValue());

		// LEFT backs off a page so there is room to scroll, and FIRE restarts scrolling. Opening
		// About must stop it: the offset then stays still for 100 ms.
		key(Canvas.LEFT);
		key(Canvas.FIRE);
		command("О программе");
		Thread.sleep(20);
		int stopped = number(reader, "scrollY");
		Thread.sleep(100);
		assertEquals(stopped, number(reader, "scrollY"));
	}

	@Test
	public void chapterKeysWrapAcrossBooks() throws Exception {
		start();
		// GAME_A goes to the previous chapter and GAME_B to the next, wrapping between John 21 and
		// Matthew 1 and crossing from Matthew 28 to Mark 1.
		key(Canvas.GAME_A);
		assertEquals("Иоанн, глава 21", title());
		key(Canvas.GAME_B);
		assertEquals("Матфей, глава 1", title());
		goTo(0, "28");
		key(Canvas.GAME_B);
		assertEquals("Марк, глава 1", title());
		key(Canvas.GAME_A);
		assertEquals("Матфей, глава 28", title());
	}

	@Test
	public void bookKeysOpenChapterOneAndWrap() throws Exception {
		start();
		// GAME_C goes to the previous book and GAME_D to the next, each at chapter 1 and wrapping
		// at both ends.
		key(Canvas.GAME_C);
		assertEquals("Иоанн, глава 1", title());
		key(Canvas.GAME_D);
		key(Canvas.GAME_D);
		assertEquals("Марк, глава 1", title());
	}

	@Test
	public void goToOpensTheChosenChapterAndKeepsTheFormOnABadOne() throws Exception {
		start();
		key(Canvas.GAME_D);
		key(Canvas.GAME_B);
		command("Переход");
		Form form = (Form) screen();
		// The form starts on the current place: Mark, zero-based index 1, chapter 2.
		assertEquals(1, ((ChoiceGroup) form.get(0)).getSelectedIndex());
		assertEquals("2", ((TextField) form.get(1)).getString());
		((ChoiceGroup) form.get(0)).setSelectedIndex(2, true);
		((TextField) form.get(1)).setString("24");
		command("Читать");
		assertEquals("Лука, глава 24", title());

		// An empty chapter opens chapter 1, while 29 and 0 leave the form showing.
		goTo(0, "");
		assertEquals("Матфей, глава 1", title());
		goTo(0, "29");
		assertSame(Form.class, screen().getClass());
		((TextField) ((Form) screen()).get(1)).setString("0");
		command("Читать");
		assertSame(Form.class, screen().getClass());
	}

	/** открывает окно настроек и сверяет то, что оно показывает */
	private static Form settingsShown(int font, int numbering, int quality, int speed) throws Exception {
		command("Настройки");
		Form form = (Form) screen();
		assertEquals(font, ((ChoiceGroup) form.get(0)).getSelectedIndex());
		assertEquals(numbering, ((ChoiceGroup) form.get(1)).getSelectedIndex());
		assertEquals(quality, ((ChoiceGroup) form.get(2)).getSelectedIndex());
		assertEquals(speed, ((Gauge) form.get(3)).getValue());
		return form;
	}

	@Test
	public void settingsAreShownAppliedStoredAndRestored() throws Exception {
		Reader reader = start();
		// Defaults are font 1, numbering 1 (off), quality 0 and speed 8.
		Form form = settingsShown(1, 1, 0, 8);
		((ChoiceGroup) form.get(0)).setSelectedIndex(0, true);
		((ChoiceGroup) form.get(2)).setSelectedIndex(3, true);
		((Gauge) form.get(3)).setValue(12);
		command("Сохранить");

		assertSame(reader, screen());
		assertEquals(Font.SIZE_SMALL, number(reader, "fontSize"));
		assertEquals(12, reader.getDelayIndex());
		assertEquals(3, reader.getStepIndex());
		// Record 1 packs font + numbering * 4, and record 2 packs speed + quality * 16, here 12 +
		// 48 = 60.
		assertEquals(0 + 1 * 4, Settings.read(1));
		assertEquals(12 + 3 * 16, Settings.read(2));

		// Without the stored numbering off, the second start would number the verses.
		reader = restart();
		assertEquals(Font.SIZE_SMALL, number(reader, "fontSize"));
		assertEquals(TEXT_1_1, field(reader, "text"));
		settingsShown(0, 1, 3, 12);
	}

	@Test
	public void aboutShowsTheInformationAndReturnsToTheSameChapter() throws Exception {
		start();
		key(Canvas.GAME_B);
		command("О программе");
		Form form = (Form) screen();
		assertEquals("О программе", form.getTitle());
		assertEquals(5, form.size());
		command("Назад");
		assertEquals("Матфей, глава 2", title());
	}

	@Test
	public void exitStoresThePositionForTheNextStart() throws Exception {
		start();
		key(Canvas.GAME_D);
		key(Canvas.GAME_B);
		key(Canvas.GAME_B);
		Object midlet = MIDletBridge.getCurrentMIDlet();
		command("Выход");
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
		// Records 3 and 4 hold the one-based book and chapter: Mark is 2 and the chapter is 3.
		assertEquals(2, Settings.read(3));
		assertEquals(3, Settings.read(4));
		restart();
		assertEquals("Марк, глава 3", title());
	}

	@Test
	public void settingsStoreStartsWithDefaultsAndKeepsUnsignedBytes() throws Exception {
		start();
		RecordStore.deleteRecordStore("Set");
		// Right after the store is deleted the first read gives -1, and the reads after it see 1,
		// 5, 1 and 1.
		assertEquals(-1, Settings.read(2));
		assertEquals(1, Settings.read(1));
		assertEquals(5, Settings.read(2));
		assertEquals(1, Settings.read(3));
		assertEquals(1, Settings.read(4));
		// 200 is outside the signed byte range, so reading it back unchanged shows bytes are read
		// as unsigned. Record 5 gives -1 because only four records exist.
		Settings.write(2, 200);
		assertEquals(200, Settings.read(2));
		assertEquals(-1, Settings.read(5));
	}

	@Test
	public void aWordWiderThanTheScreenIsCutIntoPiecesThatFit() throws Exception {
		Reader reader = start();
		StringBuffer word = new StringBuffer();
		// Sixty capitals cycling through the 32 code points from А, with no space, so the word
		// cannot wrap at a space.
		for (int i = 0; i < 60; i++)
			word.append((char) ('А' + i % 32));
		setText(reader, "до " + word + " после");
		Vector lines = (Vector) field(reader, "lines");
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, number(reader, "fontSize"));
		StringBuffer all = new StringBuffer();
		for (int i = 0; i < lines.size(); i++) {
			// Every line must be strictly narrower than the canvas.
			assertTrue(lines.elementAt(i) + " is too wide", font.stringWidth((String) lines.elementAt(i)) < reader.getWidth());
			all.append(lines.elementAt(i));
		}
		// No letter is lost.
		assertTrue(lines.size() > 2);
		// Once spaces are removed, the joined lines must equal the input, so the cut drops no
		// letters.
		assertEquals("до" + word + "после", all.toString().replace(" ", ""));
	}
}
