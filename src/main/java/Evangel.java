import java.io.InputStream;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Основной класс программы Евангелие
 */

public class Evangel extends MIDlet implements CommandListener
{

public Evangel()
{
}

// команды меню
private Command backCommand = new Command("Назад", Command.SCREEN, 0);
private Command readCommand = new Command("Читать", Command.SCREEN, 0);
private Command saveCommand = new Command("Сохранить", Command.SCREEN, 0);
private Command transitionCommand = new Command("Переход", Command.SCREEN, 1);
private Command settingsCommand = new Command("Настройки", Command.SCREEN, 2);
private Command aboutCommand = new Command("О программе", Command.SCREEN, 3);
private Command exitCommand = new Command("Выход", Command.SCREEN, 4);

// имена книг
private String[] bookNames = { "Матфей", "Марк", "Лука", "Иоанн" };

// элементы окон перехода и настроек
private ChoiceGroup book;
private ChoiceGroup fontsize;
private ChoiceGroup numbering;
private ChoiceGroup speed;
private TextField chapter;
private Gauge speedGauge;

// параметры чтения
private int fontSizeIndex = 1;
private int numberingIndex = 1;

// текущие позиции
private int bookID = 1;
private int chapterID = 1;
private int[] chapterCount = { 28, 16, 24, 21 };

// окно, в котором читаем
private Reader reader;

/**
 * завершение работы класса с параметром разрушения или нет
 */
public void destroyApp(boolean unconditional)
{
	notifyDestroyed();
}

public void pauseApp()
{
}

/**
 * и начало работы класса
 */
public void startApp()
{
	// after a pause the host calls startApp again: the reader keeps its place and its thread
	if (reader != null) return;

	// создаем класс, который читает
	reader = new Reader(this);

	// считываем и применяем настройки
	int settings;
	// Settings.read returns -1 when the store is new and has just been filled with defaults, so
	// the field values above are kept. Record 1 holds the font size in the low two bits and the
	// numbering above them: font 2 with numbering 1 is stored as 2 + 4 = 6.
	if ((settings = Settings.read(1)) >= 0)
	{
		fontSizeIndex = settings % 4;
		numberingIndex = (settings / 4) % 4;
		// Record 2 holds the delay index 0..15 in the low four bits and the step index above them:
		// delay 8 with step 1 is 8 + 16 = 24. The default record value 5 gives delay 5 and step 0.
		settings = Settings.read(2);
		reader.setDelayIndex(settings % 16);
		settings /= 16;
		reader.setStepIndex(settings % 4);
	}
	// Records 3 and 4 hold the book and chapter saved on exit. A result of -1 keeps book 1,
	// chapter 1.
	if ((settings = Settings.read(3)) > 0)
	{
		bookID = settings;
		chapterID = Settings.read(4);
	}
	// This is applied in both cases, because the reader keeps a font size of its own.
	reader.setFontSizeIndex(fontSizeIndex);

	// The commands are attached before showPage makes the reader the current screen.
	reader.addCommand(transitionCommand);
	reader.addCommand(settingsCommand);
	reader.addCommand(aboutCommand);
	reader.addCommand(exitCommand);
	reader.setCommandListener(this);

	showPage();
}

/*
 * основной обработчик команд
 */
public void commandAction(Command command, Displayable screen)
{

	// здесь строится окно перехода
	if (command == transitionCommand)
	{
		// делаем всё необходимое, чтобы это окно появилось на экране
		reader.stopScrolling();
		Form transition = new Form("Переход");

		// Book IDs run from 1 to 4, while choice indices start at 0.
		book = new ChoiceGroup("Книга:", Choice.EXCLUSIVE, bookNames, null);
		// по умолчанию отмечаем текущую книгу в книгах
		book.setSelectedIndex(bookID - 1, true);
		transition.append(book);

		// Two digits are enough, since the longest book here has 28 chapters.
		chapter = new TextField("Глава:", "" + chapterID, 2, TextField.NUMERIC);
		transition.append(chapter);

		transition.addCommand(readCommand);
		transition.setCommandListener(this);
		Display.getDisplay(this).setCurrent(transition);

	}

	// здесь устанавливаем все настройки
	if (command == settingsCommand)
	{
		// начинаем рисовать окно настроек
		reader.stopScrolling();
		Form settingsform = new Form("Настройки");

		// установка размера шрифта
		String[] elements =
		{ "мелкий", "средний", "крупный" };
		fontsize = new ChoiceGroup("Размер шрифта:", Choice.EXCLUSIVE, elements, null);
		fontsize.setSelectedIndex(fontSizeIndex, true);
		settingsform.append(fontsize);

		// установка нумерации стихов
		String[] elements2 =
		{ "включить", "выключить" };
		numbering = new ChoiceGroup("Нумерация стихов:", Choice.EXCLUSIVE, elements2, null);
		numbering.setSelectedIndex(numberingIndex, true);
		settingsform.append(numbering);

		// установка качества прокрутки
		String[] elements3 =
		{ "плавно", "нормально", "быстро", "построчно" };
		speed = new ChoiceGroup("Качество прокрутки:", Choice.EXCLUSIVE, elements3, null);
		speed.setSelectedIndex(reader.getStepIndex(), true);
		settingsform.append(speed);

		// установка скорости прокрутки
		speedGauge = new Gauge("Скорость прокрутки:", true, 15, reader.getDelayIndex());
		// The gauge range 0..15 matches the sixteen entries of the reader's delay table.
		settingsform.append(speedGauge);

		settingsform.addCommand(saveCommand);
		settingsform.setCommandListener(this);
		Display.getDisplay(this).setCurrent(settingsform);

	}

	// окно описания программы
	if (command == aboutCommand)
	{
		reader.stopScrolling();
		Form aboutform = new Form("О программе");
		aboutform.append(new StringItem("Евангелие: ", "версия 2.1, 2011 год."));
		aboutform.append(new StringItem("Автор: ",
				"священник Иван Петров, настоятель храма Новомучеников и исповедников Домодедовских,"
						+ " выпускник Московской Духовной Семинарии, Академии, Аспирантуры ОВЦС."));
		aboutform.append(new StringItem("Электронная почта: ", "author@mail.example"));
		aboutform.append(new StringItem("Сайт храма: ", "www.church.example"));
		aboutform.append(new StringItem("Информация: ",
				"На сайте доступна программа Пасхалия для Windows, Windows Mobile, JavaMe, Symbian и Android."));
		aboutform.addCommand(backCommand);
		aboutform.setCommandListener(this);
		Display.getDisplay(this).setCurrent(aboutform);
	}

	// кнопка "Назад"
	if (command == backCommand)
	{
		showPage();
	}

	// выход из программы
	if (command == exitCommand)
	{
		// запоминаем в настройках положение, в котором вышли
		Settings.write(3, bookID);
		// The position is stored only through this command. Other ways of ending the application
		// keep the position stored before.
		Settings.write(4, chapterID);
		// и уничтожаем приложение
		destroyApp(true);

	}

	// метод, читающий содержимое окна перехода
	if (command == readCommand)
	{
		// определяем книгу
		bookID = book.getSelectedIndex() + 1;

		// определяем главу
		if (chapter.getString().length() == 0)
			chapterID = 1;
		else
			chapterID = Integer.parseInt(chapter.getString());

		// переходим к местоположению
		if (chapterID > 0 && chapterID <= chapterCount[bookID - 1])
			showPage();
	}

	// обработчик команды сохранения настроек
	if (command == saveCommand)
	{
		// меняем шрифт
		fontSizeIndex = fontsize.getSelectedIndex();
		// Choice indices 0..2 match the reader's font table.
		reader.setFontSizeIndex(fontSizeIndex);

		// включаем или выключаем нумерацию стихов
		// и запоминаем её вместе с размером шрифта
		numberingIndex = numbering.getSelectedIndex();
		// This is packed the way startApp unpacks it, with the font in the low two bits and the
		// numbering above. Numbering index 0 means on. Record 2 below puts the delay in the low
		// four bits and the step above, at most 15 + 48 = 63.
		Settings.write(1, fontSizeIndex + (numberingIndex << 2));

		// устанавливаем скорость автопрокрутки
		reader.setDelayIndex(speedGauge.getValue());

		// устанавливаем качество автопрокрутки
		reader.setStepIndex(speed.getSelectedIndex());

		// и запоминаем скорость с качеством к одному байту
		Settings.write(2, speedGauge.getValue() + (speed.getSelectedIndex() << 4));

		showPage();
	}

}

/**
 * переход на предыдущую главу, в том числе
 * на последнюю главу предыдущей книги
 */
public void Prev()
{
	// From chapter 1 the last chapter of the previous book is opened, and book 1 wraps round to
	// book 4.
	if (chapterID == 1)
	{
		if (bookID == 1)
			bookID = 4;
		else
			bookID--;
		chapterID = chapterCount[bookID - 1];
	}
	else
		chapterID--;
	showPage();
}

/**
 * переход на следующую главу, в том числе
 * на первую главу следующей книги
 */
public void Next()
{
	// On a book's last chapter NextBook opens chapter 1 of the next book and shows it itself, so
	// return skips a second showPage. Book 4 wraps to book 1.
	if (chapterID == chapterCount[bookID - 1])
	{
		NextBook();
		return;
	}
	else
		chapterID++;
	showPage();
}

/**
 * переход на предыдущую книгу с первой главы
 */
public void PrevBook()
{
	if (bookID == 1)
		bookID = 4;
	else
		bookID--;
	chapterID = 1;
	showPage();
}

/**
 * переход на следующую книгу с первой главы
 */
public void NextBook()
{
	chapterID = 1;
	if (bookID == 4)
		bookID = 1;
	else
		bookID++;
	showPage();
}

/**
 * функция для прочтения главы
 * и подготовки её к отображению
 */
private void showPage()
{
	// останавливаем прокрутку предыдущей главы
	reader.stopScrolling();

	// соединяем имя главы с её содержанием и отображаем
	reader.setText(bookNames[bookID - 1] + ", глава " + chapterID, loadText(bookID, chapterID));

	Display.getDisplay(this).setCurrent(reader);
}

/**
 * загружаем текст
 */
private String loadText(int book, int chapter)
{
	// Each chapter is a resource named by book and chapter, for example "2/16.txt". A missing one
	// shows an empty page.
	InputStream is = getClass().getResourceAsStream(book + "/" + chapter + ".txt");

	// если такой файл не может быть открыт,то
	if (is == null) return "";

	// отображаемый текст:
	StringBuffer s = new StringBuffer();

	// нумерация стихов:
	int number = 1;

	// считываем из InputStream данные
	try
	{

		// если включена нумерация стихов, то выводим
		if (numberingIndex == 0) s.append("1. ");

		// до тех пор, пока не наступил конец файла,
		// читаем из потока информацию
		for (int c = is.read(); c > 0; c = is.read())
		{
			// байты с кодом >= 128 - это русские буквы
			// в однобайтовой кодировке, сдвигаем их
			// в область кириллицы Unicode
			if (c >= 128) c += 848;

			// Bytes from 128 up were shifted above, for example 192 + 848 = 1040, which is U+0410.
			// The loop ends at end of stream and also at a zero byte, as it runs only while c > 0.
			// A line feed ends a verse. It becomes a space and, with numbering on, the next
			// number, so "3. " follows the second line feed.
			if (c == 0x0a)
			{
				// перевод строки заменяем пробелом
				s.append(" ");
				// если нумерация стихов включена, то выводим собственно нумерацию
				if (numberingIndex == 0) s.append(++number + ". ");
			}
			else
				// вносим в текст очередной символ
				s.append((char) c);
		}
	}
	// при ошибке чтения выводим трассировку
	catch (Exception e)
	{
		// After a read error the text gathered so far is still returned.
		e.printStackTrace();
	}
	// поток главы закрываем
	try { is.close(); } catch (Exception e) {}

	return s.toString();
}

}
