/*
 * Holds the engine's message texts and turns them into plain Exceptions whose message is the text
 * itself, so callers can pass the message up unchanged. The two-argument fail fills the %1$s slot
 * that CHECKSUM and MISSING_VOLUME_NAMED contain. passwordRequired raises the PASSWORD_REQUIRED
 * token. check lets long loops end once the operation is cancelled.
 */
package mobilebind;

import java.io.InterruptedIOException;

/**
 * The engine's messages. Each is, to the letter, the Russian text of one native_* string of the
 * app's catalog (values-ru), which NativeMessages maps back to the localized resource.
 */
final class Texts {
	/**
	 * Unlike the sentences below, this value is a lowercase token; it is the message of the
	 * exception that passwordRequired builds.
	 */
	static final String PASSWORD_REQUIRED = "password_required";

	static final String CHOOSE_FORMAT = "Выберите формат";
	static final String CHOOSE_INPUTS = "Выберите файлы для добавления";
	static final String HIDE_NAMES = "Этот формат не умеет скрывать имена файлов";
	static final String PASSWORD_FORMAT = "Этот формат не поддерживает пароль";
	static final String SAVE_FIRST = "Сначала сохраните или удалите готовый архив";
	static final String SPACE = "Недостаточно свободного места";
	static final String ZIP_INPUT_DISAPPEARED = "Файл исчез во время архивации";
	static final String CHOOSE_SEND = "Выберите файлы для отправки";
	static final String FILE_LIMIT = "Слишком много файлов";
	static final String HTTPS_ADDRESS = "Веб-адреса не поддерживаются";
	static final String INVITE_INVALID = "Приглашение недействительно";
	static final String IPV4 = "Введите приглашение или адрес IPv4";
	static final String KEY_CHANGED = "Ключ устройства изменился. Забудьте его и подключитесь снова.";
	static final String OFFLINE = "Устройство недоступно";
	static final String OPEN_RECEIVE = "Получатель не принимает";
	static final String PEER_DATA = "Другое устройство прислало неверные данные";
	static final String PEER_SAVE = "Другое устройство не смогло сохранить файлы";
	static final String PREPARE_FAILED = "Не удалось подготовить файлы";
	static final String QR_FILE = "Не удалось прочитать изображение";
	static final String QR_MISSING = "На изображении нет QR-кода";
	static final String RECEIVED_MISSING = "Полученный элемент пропал";
	static final String RELAY_LICENSE = "Пропуск ретранслятора недействителен";
	static final String TIMEOUT = "Другое устройство не ответило вовремя";
	static final String TRANSFER_FAILED = "Передача не удалась";
	static final String TRANSFER_LIMIT = "Слишком много данных для одной передачи";
	/**
	 * CHECKSUM and MISSING_VOLUME_NAMED contain the literal %1$s slot, which only the two-argument
	 * fail fills in.
	 */
	static final String CHECKSUM = "Несовпадение контрольной суммы в %1$s";
	static final String CONTENTS_LIMIT = "В архиве слишком много элементов";
	static final String ENTRY_INELIGIBLE = "Этот элемент нельзя извлечь";
	static final String EXTRACT_FAILED = "Не удалось извлечь";
	static final String FOLDER_FAILED = "Не удалось создать папку";
	static final String LIST_FAILED = "Не удалось прочитать архив";
	static final String MISSING_VOLUME = "Не хватает тома архива";
	/**
	 * Volumes fills this with the first absent volume's name; for example, with set.7z.001 and
	 * set.7z.002 present but set.7z.003 absent while later volumes follow, the slot gets
	 * set.7z.003.
	 */
	static final String MISSING_VOLUME_NAMED = "Не хватает тома %1$s";
	static final String MIXED_VOLUMES = "Тома принадлежат разным архивам";
	static final String NO_EXTRACT_DATA = "Нечего извлекать";
	static final String OPEN_INVALID = "Файл не является архивом или повреждён";
	static final String UNSUPPORTED_7Z = "Этот архив 7z использует неподдерживаемый метод";
	static final String VERIFY_FAILED = "Архив повреждён";
	static final String UNSUPPORTED_FORMAT = "Неподдерживаемый формат архива";

	private Texts() {}

	/**
	 * The text becomes the exception message as it stands, and no cause is attached.
	 */
	static Exception fail(String text) {
		return new Exception(text);
	}

	/**
	 * String.replace fills the slot rather than a format call: every literal %1$s is replaced and
	 * any % signs in the argument stay as they are; for example, MISSING_VOLUME_NAMED with
	 * base.zip puts that name where %1$s was.
	 */
	static Exception fail(String template, String argument) {
		return new Exception(template.replace("%1$s", argument));
	}

	static Exception passwordRequired() {
		return new Exception(PASSWORD_REQUIRED);
	}

	/** Stops long work once the user cancelled. */
	static void check(Operation operation) throws InterruptedIOException {
		// InterruptedIOException is an IOException, so cancellation passes through code that only
		// declares IOException; the readers call this once per entry or per buffer read.
		if (operation.cancelled()) throw new InterruptedIOException("cancelled");
	}
}
