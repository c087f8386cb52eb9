import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Reader extends Canvas implements Runnable {

	private boolean needsLayout = true;
	private boolean scrolling = false;
	private int fontSize = 0;
	private int delayIndex = 8;
	private int stepIndex = 0;
	/**
	 * Index 3, line by line, is replaced with the line height on each layout.
	 */
	private int[] scrollSteps = {1, 2, 3, 10};
	/**
	 * There are sixteen delays in milliseconds, index 0..15. A higher index sleeps less and so
	 * scrolls faster.
	 */
	private int[] delays = {2000, 1500, 1000, 700, 500, 300, 200, 150, 100,
			70, 50, 30, 20, 15, 10, 1};
	private int topY;
	private int textTop;
	private int textWidth;
	private int textHeight;
	private int scrollY;
	private int contentHeight;
	private int lineHeight;
	/**
	 * The thread runs for the life of the object and moves text only while scrolling is true.
	 */
	private Thread scrollThread = new Thread(this);
	private String title = "";
	private String text = "";
	private Vector lines;
	private Evangel owner;

	/**
	 * конструктор
	 */
	public Reader(Evangel evangel) {

		// запускаем поток автоматической прокрутки
		scrollThread.start();
		owner = evangel;
	}

	/**
	 * остановить автоматическую прокрутку
	 */
	public final void stopScrolling() {
		scrolling = false;
	}

	/**
	 * определить медленность автоматической прокрутки
	 */
	public final int getDelayIndex() {
		return delayIndex;
	}

	/**
	 * определить качество автоматической прокрутки
	 */
	public final int getStepIndex() {
		return stepIndex;
	}

	/***
	 * установить медленность автоматической прокрутки
	 */
	public final void setDelayIndex(int delay) {
		delayIndex = delay;
	}

	/**
	 * установить качество автоматической прокрутки
	 */
	public final void setStepIndex(int step) {
		stepIndex = step;
	}

	/**
	 * установить размер шрифта
	 */
	public final void setFontSizeIndex(int newFontSizeIndex) {
		final int[] fontSizes = {Font.SIZE_SMALL, Font.SIZE_MEDIUM,
				Font.SIZE_LARGE};
		fontSize = fontSizes[newFontSizeIndex];
	}

	/**
	 * записать текст
	 */
	public final void setText(String head, String content) {
		text = content;
		title = head;
		needsLayout = true;
		repaint();
	}

	/**
	 * обрабатываем автоматическую прокрутку
	 */
	public final void run() {
		while (true) {
			// keys and layout change scrollY on the display's thread, so the step takes the lock
			synchronized (this) {
				if (scrolling) {
					// scrollY is zero or negative. Scrolling goes on while the window's lower edge is
					// above the end of the content. With a window of 300 and content of 1000 it stops
					// once scrollY is -700 or less.
					if (textHeight - scrollY < contentHeight) {
						scrollY -= scrollSteps[stepIndex];
					} else {
						scrolling = false;
					}
					repaint();
				}
			}

			try {
				// The thread sleeps even when idle, so a new delayIndex takes effect after the
				// current pause.
				Thread.sleep(delays[delayIndex]);
			} catch (java.lang.InterruptedException e) {
			}
		}
	}

	/**
	 * реагируем на приём клавиш
	 */
	protected final synchronized void keyPressed(int action) {

		switch (getGameAction(action)) {
			case Canvas.UP :
				if (scrolling) {
					// While scrolling, UP and DOWN change the speed instead of the position. A
					// lower index gives a longer pause.
					if (delayIndex > 0) delayIndex--;
				} else {
					scrollY += lineHeight;
					if (scrollY > 0) scrollY = 0;
				}
				break;
			case Canvas.DOWN :
				if (scrolling) {
					if (delayIndex < 15) delayIndex++;
				} else {
					if (textHeight - scrollY < contentHeight) {
						scrollY -= lineHeight;
					}
				}
				break;
			case Canvas.GAME_A :
				// предыдущая глава
				owner.Prev();
				break;
			case Canvas.GAME_B :
				// следующая глава
				owner.Next();
				break;
			case Canvas.FIRE :
				// переключаем автопрокрутку
				scrolling = !scrolling;
				break;
			case Canvas.GAME_C :
				// предыдущая книга
				owner.PrevBook();
				break;
			case Canvas.GAME_D :
				// следующая книга
				owner.NextBook();
				break;
			case Canvas.RIGHT :
				// прокрутка на страницу вниз
				scrolling = false;
				// At the end of the text RIGHT turns to the next chapter instead of paging.
				if (textHeight - scrollY < contentHeight) {
					scrollY -= textHeight;
				} else {
					owner.Next();
				}
				break;
			case Canvas.LEFT :
				// прокрутка на страницу вверх
				scrolling = false;
				scrollY += textHeight;
				// scrollY is clamped at 0 so the first line never moves below the top of the text
				// window.
				if (scrollY > 0) scrollY = 0;
				break;
		}
		repaint();
	}

	/**
	 * процедура обновления экрана
	 */
	public final synchronized void paint(Graphics g) {

		int lineIndex, lineTop;

		// Layout runs once after each setText. It switches to full screen before reading the size
		// and sets the font on g so widths can be measured. It makes step index 3 one line height,
		// reserves a title band of lineHeight + 2 pixels and resets scrollY to 0.
		if (needsLayout) {

			// разметка выполнена
			needsLayout = false;

			// включаем полноэкранный режим
			setFullScreenMode(true);

			// устанавливаем размер шрифта
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
					fontSize));

			// определяем высоту шрифта
			lineHeight = g.getFont().getHeight();

			// построчная прокрутка идёт на высоту строки
			scrollSteps[3] = lineHeight;

			// окно для заголовка сверху
			topY = 0;

			// окно для текста сверху
			textTop = lineHeight + 2;

			// определяем ширину текста
			textWidth = getWidth();

			// определяем высоту текста
			textHeight = getHeight() - textTop;

			//
			// разбиение текста по строкам
			//

			// начинаем с позации в 0
			int pos = 0;
			int thisLineTop = pos;
			int thisLineWidth = 0;
			int textLength = text.length();
			lines = new Vector(1);

			// начинаем читать текст с верхней строки
			scrollY = 0;

			// перебираем все слова, включаем их в строки
			// с единственным ограничением:
			// она не должна быть больше, чем ширина текста
			for (boolean moreWords = true; moreWords;) {	
				// ищем конец следующего слова
				int nextWordEnd = text.indexOf(" ", pos + 1);

				// indexOf returns -1 when no space is left, so the rest of the text becomes the
				// last word.
				if (nextWordEnd <= pos) {
					// если достигли конца текстового буфера,
					// то выставляем предельную позицию
					nextWordEnd = textLength;
					// и выйдем из цикла
					moreWords = false;
				}
				// Each word after the first starts with its leading space, and a new line starts
				// one past that space.
				String thisWord = text.substring(pos, nextWordEnd);
				int widthOfThisWord = g.getFont().stringWidth(thisWord);
				
				// A word that would reach the full width closes the line before it.
				if ((thisLineWidth + widthOfThisWord) >= textWidth) {
					// выводим строку от конца предыдущей строки
					// до текущей позиции pos
					lines.addElement(text.substring(thisLineTop, pos));
					// начинаем следующую строку нового с нужного места
					thisLineTop = pos + 1;
					// выставляем ширину строки по новой
					thisLineWidth = widthOfThisWord;
					
					// бывает, что слово вылезло за пределы строки
					if (widthOfThisWord > textWidth)
					{
						// придётся разбивать его по буквам
						// вот с этой буквы начнём
						int nextLetterStart = pos;
						// всё пока не заполним строку
						while (thisLineWidth > textWidth)
						{
							// для начала в цикле найдём конец
							// текущей буквы
							for (int cur = 0; cur < textWidth;
							cur = g.getFont().stringWidth(
							text.substring(thisLineTop, nextLetterStart)))
								nextLetterStart++;
							
							// ушли немного дальше, возвращаемся назад
							nextLetterStart--;
							// A word wider than the screen is cut into pieces that fit, each
							// stored as a line of its own, until the remaining width fits.
							int curWidth = g.getFont().stringWidth(
									text.substring(thisLineTop, nextLetterStart));
							
							// запоминаем буквы, которые поместятся на строке
							// начиная от предыдущей строки до текущей новой
							lines.addElement(
									text.substring(thisLineTop, nextLetterStart));

							// ширина строки, где будет следующая часть слова
							thisLineWidth-= curWidth;
							// и начало этого куска
							pos = nextLetterStart;
							thisLineTop = nextLetterStart;
						}
						// The width restarts from zero, and pos already points at the rest of the
						// word.
						thisLineWidth = 0;
					}
					else
						// переходим к следующему слову
						pos = nextWordEnd;
				}
				else
				{
					// добавляем слово к строке
					thisLineWidth += widthOfThisWord;
					// и идём по строке дальше
					pos = nextWordEnd;
				}
			}
			// запоминаем остаток текста до конца как последнюю строку
			lines.addElement(text.substring(thisLineTop, textLength));

			// контент по высоте - это все строки
			contentHeight = lines.size() * lineHeight;
		}

		/*
		 * отрисовка текста
		 */
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0, 0, 0);
		// The clip keeps scrolled text out of the title band.
		g.setClip(0, textTop, textWidth, textHeight);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, fontSize));

		// выводим все строки
		lineTop = scrollY;
		// Lines wholly above the window are skipped, and drawing stops once a line starts below
		// its lower edge.
		for (lineIndex = 0; lineIndex < lines.size(); lineIndex++) {
			// отображаем только если строка видна
			if (lineTop + lineHeight > 0) {
				g.drawString(lines.elementAt(lineIndex).toString(), 1, textTop
						+ lineTop, Graphics.TOP | Graphics.LEFT);
			}
			lineTop += lineHeight;
			// дошли до нижнего края окна
			if (lineTop > textHeight) break;
		}

		//
		// выводим заголовок
		//

		// сбрасываем клипирование окна с текстом
		g.setClip(0, 0, getWidth(), getHeight());

 		// The rule sits in the two pixels between the title and the text.
 		g.drawLine(0, textTop - 2, textWidth, textTop - 2);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, fontSize));
		g.drawString(title, textWidth / 2, 0, Graphics.TOP
				| Graphics.HCENTER);
	}
}
