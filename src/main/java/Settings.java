import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class Settings
{

private static RecordStore RS;

static int read(int num)
// этот метод позволяет считать данные из БД
// под указанным номером,в данном случае,
// возвращает данные настроек
{

// буфер для записи
byte[] data =
{ 0 };

// предустанавливает, что записи ещё нет и вернём -1
int result = -1;
try
{

	// открываем БД,создавая её,если такой нет
	RS = RecordStore.openRecordStore("Set", true);
	// A new store gets four records with IDs 1 to 4: settings 1 and 5, book 1, chapter 1. The call
	// then returns -1 whatever num was asked, so the caller keeps its own defaults.
	if (RS.getNumRecords() == 0)
	{
		// если записей ещё нет,то добавляем
		data[0] = 1;
		RS.addRecord(data, 0, 1);
		data[0] = 5;
		RS.addRecord(data, 0, 1);
		data[0] = 1;
		RS.addRecord(data, 0, 1);
		RS.addRecord(data, 0, 1);
	}
	else
	{

		// если такая запись уже есть
		// в поле data помещаем данные
		data = RS.getRecord(num);
		// Bytes are signed, and write stores values from 128 up as 127 - value. So -73 comes back
		// as 127 + 73 = 200.
		result = data[0];

		// работаем с тем фактом,что
		// пришли отрицательные числа
		if (result < 0) result = 127 - result;
	}
	RS.closeRecordStore();

}
catch (RecordStoreException e)
{
	// после ошибки БД тоже закрываем
	try { RS.closeRecordStore(); } catch (Exception e2) {}
};

// The result is also -1 after any record store error, including a record ID that does not exist.
return result;

}

static void write(int num, int result)
// этот метод позволяет сохранить данные result
// под указанным номером num, значения >= 128
// записываются как отрицательные числа
{

byte[] data =
{ 0 };

// Values 128..255 become -1..-128 so they fit in a signed byte: 200 becomes -73.
if (result >= 128) result = 127 - result;

try
{
	data[0] = (byte) result;
	// открываем БД,создавая её,если такой нет
	RS = RecordStore.openRecordStore("Set", true);
	// setRecord needs the record to exist. read creates records 1 to 4 on first use.
	RS.setRecord(num, data, 0, 1);
	RS.closeRecordStore();

}
catch (RecordStoreException e)
{
	// после ошибки БД тоже закрываем
	try { RS.closeRecordStore(); } catch (Exception e2) {}
};

}

}
