package com.soldarix.bluelogg.dummy;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.soldarix.DeviceInfo;
import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.bluetooth.Database;
import com.soldarix.bluelogg.bluetooth.MBluetoothDevice;
import com.soldarix.bluelogg.bluetooth.SavedDevice;
import com.soldarix.bluelogg.extended.StorageManager;
import com.soldarix.modbus.DT70KV.Measurement;
import com.soldarix.modbus.DT70KV.TestData;
import com.soldarix.modbus.HP60KV.Device;
import com.soldarix.modbus.HP60KV.TestDataAndroid;
import com.soldarix.modbus.MDXXKVR.Measure;
import com.soldarix.modbus.MPKXX5R.RecordData;
import com.soldarix.modbus.MUtils;
import com.soldarix.modbus.NumberParser;
import com.soldarix.modbus.common.ResultDAI;
import com.soldarix.modbus.common.ResultPI;

import java.io.File;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <b>Classe responsável por criar bancos de dados fake. <br></b>
 * Esta classe  é utilizada para criar bancos de dados fake, de acordo com os modelos definidos
 * na lista de modelos. Importante: sempre que um novo módulo é adicionado ao app (ou seja,
 * um novo modelo é incluído), adicionar também os dados fake deste modelo nesta classe, para
 * facilitar a validação dos desenvolvedores.<br><br>
 * Assim como descrito em {@link #refreshDevicesAndDatabases()}, é possível apagar todos os
 * bancos de dados e criar novamente os bancos utilizados. A única diferênça aqui é que aqueles que já
 * existem, não serão recriados.
 */
public class DummyDatabase {
    private final Logger log = LoggerFactory.getLogger(DummyDatabase.class);

    private final Context context;
    // Tabela de dispositivos salvos
    private final Database database;
    // Utilizado para pegar o diretório do banco de dados e poder verificar se o banco já existe
    private final File databaseDir;
    // Classe responsável por retornar valores aleatórios (utilizada para testes)
    private final Random random;
    private final BluetoothAdapter bluetoothAdapter;
    // Lista de todos os IDs dos módulos bluetooth com banco de dados no private storage (em memória interna)
    private final List<DeviceInfo> deviceList;
    // Lista de todos os IDs dos módulos bluetooth com banco de dados no shared storage
    private final List<DeviceInfo> deviceXmlList;
    // Data base a partir da qual são geradas as datas dos testes
    private Date mLastDate;

    // Tempo em milisegundos para estes valores específicos
    private long minuteInMillis    = 60 * 1000L;
    private long hourInMillis      = minuteInMillis * 60;
    private long dayInMillis       = hourInMillis * 24;
    private long monthInMillis     = dayInMillis * 30;

    // Número de testes
    private final int NUM_OF_TESTS = 2;

    // Lista com datas ainda não utilizadas, geradas para o dia atual de mLastDate
    private List<Date> mDateList   = new ArrayList<>();

    /**
     * Builds demo devices and their databases. The context must be an Activity: device creation
     * and several model builders cast it, so any other Context fails with a ClassCastException.
     * The database path must have a parent directory, or requireNonNull at the log call throws.
     */
    public DummyDatabase(Context context, Database database) {
        this.context = context;
        this.database = Objects.requireNonNull(database, "DummyDatabase.class => database must not be null!");
        databaseDir = context.getDatabasePath(database.getDbName()).getParentFile();
        random = new Random();
        bluetoothAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        deviceList = new ArrayList<>();
        deviceXmlList = new ArrayList<>();

        log.info("New DummyDatabase instance, database path: {}",
                Objects.requireNonNull(databaseDir).getAbsolutePath());
    }

    /**
     * Método onde os módulos bluetooth serão inicializados (assim como seus IDs utilizados no código).
     * Cada vez que um novo módulo for inserido ao app (ou seja, um novo banco de dados será inserido
     * pela primeira vez), este método deverá inicializar e atribuir este Device ID na lista de dispositivos bluetooth.
     * Após a atribuição na lista acima, serão definidos os bancos de dados que já existem, atribuindo
     * os bancos que ainda não existem para serem recriados.
     */
    public void createDevicesAndDatabases() {
        // Campos de testes de em memória interna
        deviceList.add(new DeviceInfo(70, "DT70KV"));
        // These ids must match the switch in createDummyDevices and the list in
        // refreshDevicesAndDatabases. Some ids share a builder and are told apart inside it: 257
        // in mpkxxx, 105 in mpkxx5r, 26 in tm25x.
        deviceList.add(new DeviceInfo(30000, "HP30KV"));
        deviceList.add(new DeviceInfo(60000, "HP60KV"));
        deviceList.add(new DeviceInfo(80, "HP80KV"));
        deviceList.add(new DeviceInfo(5000, "MD5KVR"));
        deviceList.add(new DeviceInfo(10000, "MD10KVR"));
        deviceList.add(new DeviceInfo(15000, "MD15KVR"));
        deviceList.add(new DeviceInfo(10001, "MD10KVx"));
        deviceList.add(new DeviceInfo(256, "MPK256"));
        deviceList.add(new DeviceInfo(257, "MPK257"));
        deviceList.add(new DeviceInfo(105, "MPK105R"));
        deviceList.add(new DeviceInfo(215, "MPK215R"));

        // Em memória compartilhada
        deviceXmlList.add(new DeviceInfo(20, "MTD20KWR"));
        deviceXmlList.add(new DeviceInfo(25, "TM25R"));
        deviceXmlList.add(new DeviceInfo(26, "TM25t"));
        deviceXmlList.add(new DeviceInfo(4058, "EM4058"));

        FileNameList existingDbs = new FileNameList<>(); // List de bancos de dados já existentes
        // listFiles returns null when the directory is missing or unreadable, and requireNonNull
        // then throws.
        File[] dbFiles = Objects.requireNonNull(databaseDir.listFiles(candidate -> {
            return candidate.getName().endsWith(".db");
        }));
        // Primeiramente será verificado se a database existe:
        // 1) em memória interna
        for(File file : dbFiles) {
            existingDbs.add(file); // Se existir, a database referente a ela será adicionada a lista
            log.info("Database founded: {}", file.getName());
        }
        // Dates start on the current day and move backwards, one day per batch. Times on the first
        // day can lie later than now.
        mLastDate = new Date();
        for(DeviceInfo deviceInfo : deviceList) {
            deviceInfo.setSerial(randomSerial());
            // Verificar se a database existe
            // se existir, não criará um novo dado na database (tabela devices)
            if (!existingDbs.contains(deviceInfo.getModel())) {
                // O MDXXKVx também verifica o banco de dados "DbApplication"
                if (deviceInfo.getId() == 10001) {
                    if (!existingDbs.contains("DbApplication")) {
                        if (!deviceXmlList.contains(deviceInfo))
                            createDummyDevices(deviceInfo);
                    }
                } else {
                    // Se não existir para MDXXKVx ou qualquer outro modelo,
                    // inicia-se a criação do banco de dados
                    if (!deviceXmlList.contains(deviceInfo))
                        createDummyDevices(deviceInfo);
                }
            }
        }

        // Após atribuir os DeviceInfo (em memória interna), será atribuída a lista acima
        // outros modelos (em memória compartilhada)
        File rootDir = StorageManager.getRootDir(context);
        FileNameList existingDirs = new FileNameList<>(); // List de pastas já existentes
        File[] dirs = rootDir.listFiles(file -> {
            return file.isDirectory();
        });
        for(File file : dirs) {
            existingDirs.add(file); // Se existir, a pasta referente a ela será adicionada a lista
        }
        // 2) em memória compartilhada
        for(DeviceInfo deviceInfo : deviceXmlList) {
            // A new serial is drawn even for models that are skipped, but it only takes effect for
            // those that are created.
            deviceInfo.setSerial(randomSerial());
            if (!existingDirs.contains(deviceInfo.getModel()))
                createDummyDevices(deviceInfo);
        }
    }

    /**
     * Este método é utilizado para apagar todos os bancos de dados já existentes.
     * Após realizar esta ação, os bancos de dados serão recriados com um número diferente de testes e valores.
     * Se um novo módulo (banco de dados)  fora adicionado no código, sua database será criada novamente, assim como um registro
     * dessa database no banco de dados (base do App).
     */
    public void refreshDevicesAndDatabases() {
        // Rows of the device table go first, then the database files, then the shared-storage
        // folders. After that every model is recreated with a new serial.
        for (SavedDevice device : database.selectList()) {
            database.delete(device.model, device.serial);
        }
        // Deletar todas as databases criadas (arquivos terminados em .db e .db-journal)
        File[] dbFiles = Objects.requireNonNull(databaseDir.listFiles(candidate ->
                !candidate.getName().contains("devices_list") && (candidate.getName().endsWith(".db") || candidate.getName().endsWith(".db-journal"))));
        for (File file : dbFiles) {
            file.delete();
        }
        // Em memória compartilhada ...
        // Remove todas as pastas e arquivos do diretório raiz do App.
        deleteFilesAndFolders(StorageManager.getRootDir(context).listFiles());
        // Campos de testes de memória interna
        deviceList.clear();
        // Must stay identical to the list in createDevicesAndDatabases. A model missing here is
        // not recreated after a refresh.
        deviceList.add(new DeviceInfo(70, "DT70KV"));
        deviceList.add(new DeviceInfo(30000, "HP30KV"));
        deviceList.add(new DeviceInfo(60000, "HP60KV"));
        deviceList.add(new DeviceInfo(80, "HP80KV"));
        deviceList.add(new DeviceInfo(5000, "MD5KVR"));
        deviceList.add(new DeviceInfo(10000, "MD10KVR"));
        deviceList.add(new DeviceInfo(15000, "MD15KVR"));
        deviceList.add(new DeviceInfo(10001, "MD10KVx"));
        deviceList.add(new DeviceInfo(256, "MPK256"));
        deviceList.add(new DeviceInfo(257, "MPK257"));
        deviceList.add(new DeviceInfo(105, "MPK105R"));
        deviceList.add(new DeviceInfo(215, "MPK215R"));

        // Campos de teste de memória compartilhada
        deviceXmlList.clear();
        // Same as above for the shared-storage models.
        deviceXmlList.add(new DeviceInfo(20, "MTD20KWR"));
        deviceXmlList.add(new DeviceInfo(25, "TM25R"));
        deviceXmlList.add(new DeviceInfo(26, "TM25t"));
        deviceXmlList.add(new DeviceInfo(4058, "EM4058"));

        // mDateList is not cleared here, so dates left over from an earlier run are handed out
        // before any new day is generated.
        mLastDate = new Date();

        // Uma vez que todas as databases já foram removidas, criaremos todas as databases de testes novamente
        for (DeviceInfo deviceInfo : deviceList) {
            deviceInfo.setSerial(randomSerial());
            createDummyDevices(deviceInfo);
        }

        for (DeviceInfo deviceInfo : deviceXmlList) {
            deviceInfo.setSerial(randomSerial());
            createDummyDevices(deviceInfo);
        }
    }

    /**
     * Método recursivo utilizado para remover todos os arquivos e pastas recebidos,
     * incluindo o conteúdo das pastas.
     * @param files : Arquivos e pastas a serem removidos
     */
    private void deleteFilesAndFolders(File[] files) {
        for(File file : files) {
            // File.delete fails on a non-empty directory, so a directory that still has entries is
            // emptied by recursion before it is deleted. The results of delete are ignored.
            if(file.isFile() || (file.isDirectory() && file.listFiles().length == 0)) {
                file.delete();
            } else {
                deleteFilesAndFolders(file.listFiles());
                file.delete();
            }
        }
    }

    /**
     * Número de série (números aleatórios e uma letra de A-E) que será definido aos modelos
     * na insereção inicial do App, ou a partir do momento em que usuário deseja apagar todos os bancos
     * de dados (garantindo com que a base de dados seja diferente da realizada anteriormente).
     * @return String com um número de série fictício
     */
    private String randomSerial() {
        // Serial is "SN", then four digits from 1 to 9 (never 0), then one letter from 'A' to 'E'
        // (65 is 'A', 65+4 is 'E'), for example "SN4719C". Only 9^4 * 5 = 32805 serials exist, so
        // two devices can get the same one.
        String serial = "SN" + (random.nextInt(9) + 1);
        serial += random.nextInt(9) + 1;
        serial += random.nextInt(9) + 1;
        serial += random.nextInt(9) + 1;
        serial += (char)(random.nextInt(5) + 65);
        return serial;
    }

    /**
     * Retorna uma data utilizada na criação da database para atribuição do dia e número da hora de um teste feito.
     * Quando não há mais datas disponíveis, gera novas datas para o dia anterior.
     * @return Date aleatória para um registro do banco de dados.
     */
    private Date generateRandomDates() {
        if(mDateList.size() > 0) {
            // Removing a random entry hands out each generated date once, in random order.
            int index = random.nextInt(mDateList.size());
            return mDateList.remove(index);
        }
        // The list is empty here. This fills it with 2 to 4 times on mLastDate's day, then moves
        // mLastDate back one day. The times use random hours, minutes and seconds. Milliseconds
        // are kept from mLastDate, and two entries may coincide.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(mLastDate);
        int rand = random.nextInt(3) + 2;
        for(int i = 0; i < rand; i++) {
            int hourOfDay = random.nextInt(24);
            int minute = random.nextInt(60);
            int second = random.nextInt(60);
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, second);
            mDateList.add(calendar.getTime());
        }
        // The default Calendar is lenient, so day 1 minus one rolls over to the last day of the
        // previous month (or year).
        calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) - 1);
        mLastDate = calendar.getTime();
        // Recurses at most once, since at least two dates were just added. Afterwards mLastDate is
        // the day before the dates being handed out, which matters to builders that format
        // mLastDate directly.
        return generateRandomDates();
    }

    /**
     * Método utilizado para criar seu banco de dados e definir o mac address do módulo.
     * Após atribuir o mac address, o módulo será adicionado na tabela de dispositivos.
     * @param deviceInfo : Dados do módulo (ID, modelo e número de série)
     */
    private void createDummyDevices(DeviceInfo deviceInfo) {
        // Gerar um macAddress aleatório para o módulo:
        String macAddress = "FF:FF:" + MUtils.intToHex(random.nextInt(255), 2);
        macAddress += ":" + MUtils.intToHex(random.nextInt(255), 2);
        macAddress += ":" + MUtils.intToHex(random.nextInt(255), 2);
        macAddress += ":" + MUtils.intToHex(random.nextInt(255), 2);
        log.info("Creating dummy device: {} {} {} {}", deviceInfo.getId(), deviceInfo.getModel(), deviceInfo.getSerial(), macAddress);
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(macAddress);
        // The device row is inserted before the model data exists. If the switch below has no case
        // for the id, the default branch removes this row again.
        MBluetoothDevice mbd = new MBluetoothDevice((Activity) context, device, deviceInfo.getModel(), deviceInfo.getSerial(), deviceInfo.getId(), 2);
        database.insert(mbd);
        log.info("Creating database for: {}", deviceInfo.getModel());
        int deviceId = deviceInfo.getId();
        // Inicialização da database com dados específicos de acordo com o modelo adicionado no database
        switch (deviceId) {
            case 20: // MTD20KWR
                mtd20kwr(deviceInfo);
                break;
            case 4058: // EM4058
                em40xx(deviceInfo);
                break;
            case 105: // MPK105R
            case 215: // MPK215R
                mpkxx5r(deviceInfo);
                break;
            case 256: // MPK256
            case 257: // MPK257
                mpkxxx(deviceInfo);
                break;
            case 5000: // MD5KVR
            case 10000: // MD10KVR
            case 15000: // MD15KVR
                mdxxkvr(deviceInfo);
                break;
            case 10001: // MD10KVx
                md10kvx(deviceInfo);
                break;
            case 30000: // HP30KV
            case 60000: // HP60KV
            case 80: // HP80KV
                hpxxkv(deviceInfo);
                break;
            case 25: // TM25R
            case 26: // TM25t
                tm25x(deviceInfo);
                break;
            case 70: // DT70KV
                dt70kv(deviceInfo);
                break;
            default:
                // Unknown id: drops the row inserted above so that the device table does not list
                // a device without data. Every id added to the lists must therefore get a case
                // here.
                database.delete(deviceInfo.getModel(), deviceInfo.getSerial());
                log.info("### Creating database: ID not founded => {}", deviceInfo.getId());
                break;
        }
    }

    public void dt70kv(DeviceInfo deviceInfo) {
        String deviceName = deviceInfo.getModel();
        String registersName = deviceName + "_" + deviceInfo.getSerial() + "_REGISTERS.db";
        // Test numbers start at a random value from 0 to 4999 and increase by one per test, so the
        // tests of one model are consecutive.
        int c = random.nextInt(5000);
        com.soldarix.bluelogg.devices.DT70KV.Database db;
        db = new com.soldarix.bluelogg.devices.DT70KV.Database(context, deviceName, deviceInfo.getSerial(), registersName);
        for(int i = 0; i < 2; i++) {
            TestData td;
            td = new TestData(null, deviceName, deviceInfo.getSerial());
            td.setMemoryMap(5);
            td.setFirmware(3);
            td.setHardware(4);
            td.setTestNumber(c++);
            td.setDate(generateRandomDates());
            // Glove serials are "0123456" and "1123456", one per test.
            td.setGloveSerial(i +"123456");
            td.setGloveClass(1);
            td.setTestMode(0);
            td.setStandardId(0);
            // The addition binds before the shift, so this is (n + 1) << 2 with n in 0..2, which
            // gives 4, 8 or 12. Only 8 gets a low bit OR-ed in, which makes 9 or 10. The five
            // possible results are 4, 9, 10 and 12, plus 8 never staying as is.
            int testResult = random.nextInt(3) + 1 << 2;
            int randomAddValue = random.nextInt(2) + 1;
            if (testResult == 8)
                testResult |= randomAddValue;
            td.setTestResult(testResult);

            HashMap<Integer, Double> data = new HashMap<>();
            data.put( 0, 0.000000);
            data.put( 5, 0.000000);
            data.put(10, 0.000006);
            data.put(15, 0.000015);
            data.put(20, 0.000020);
            data.put(25, 0.000023);
            data.put(30, 0.000026);
            data.put(35, 0.000026);
            data.put(40, 0.000026);
            data.put(45, 0.000025);
            data.put(50, 0.000026);
            data.put(55, 0.000026);
            data.put(60, 0.000026);
            data.put(65, 0.000025);
            data.put(70, 0.000025);
            data.put(75, 0.000025);
            data.put(80, 0.000026);
            data.put(85, 0.000026);
            data.put(90, 0.000021);
            data.put(95, 0.000013);
            data.put(100, 0.000008);
            data.put(105, 0.000000);

            // j runs 0, 5, ..., 105 (22 points), exactly the keys of data. Changing the step or
            // the bound without the map makes data.get return null.
            for(int j = 0; j < 110; j+=5) {
                Measurement ms = new Measurement();
                ms.setElapsedTotal(j);
                ms.setStats(0);
                ms.setAmpRT(data.get(j));
                ms.setVolt(28650);
                td.addMeasument(ms);
            }
            db.save(td);
        }
        db.close();
    }

    public void hpxxkv(DeviceInfo deviceInfo) {
        String deviceName = deviceInfo.getModel();
        String registersName = deviceName + "_" + deviceInfo.getSerial() + "_REGISTERS.db";
        int c = random.nextInt(5000);

        com.soldarix.bluelogg.devices.HP60KV.Database db = new com.soldarix.bluelogg.devices.HP60KV.Database(context, deviceName, registersName);
        for(int i = 0; i < 2; i++) {
            TestDataAndroid td = new TestDataAndroid(deviceName, deviceInfo.getSerial());
            Device hp30kv = new Device();
            hp30kv.setOperationMode(0);
            hp30kv.setFirmware(25);
            td.setDevice(hp30kv);
            td.setFirmware(25);
            td.setHardware(10);
            td.setTestNumber(c++);
            td.setDate(generateRandomDates());
            td.setMode(0);

            // Same rule as in dt70kv: (n + 1) << 2 gives 4, 8 or 12, and 8 becomes 9 or 10.
            int testResult = random.nextInt(3) + 1 << 2;
            int randomAddValue = random.nextInt(2) + 1;
            if (testResult == 8)
                testResult |= randomAddValue;
            td.setTestResult(testResult);

            // 24 measurements with elapsed 5 to 120, all with the same current, voltage and
            // resistance.
            for(int j = 5; j < 125; j+=5) {
                com.soldarix.modbus.HP60KV.Measurement ms = new com.soldarix.modbus.HP60KV.Measurement();
                ms.setElapsed(j);
                ms.setElapsedTotal(j);
                ms.setCurrent(0.001285);
                ms.setVoltage(15948);
                ms.setResistance(1.53e9);
                ms.setStats(0);
                td.addMeasument(ms);
            }
            db.save(td);
        }
        db.close();
    }

    private void mdxxkvr(DeviceInfo deviceInfo) {
        int c = random.nextInt(5000);
        com.soldarix.bluelogg.devices.MDXXKVR.Database db = new com.soldarix.bluelogg.devices.MDXXKVR.Database(context, deviceInfo.getModel());
        for(int i = 0; i < 2; i++) {
            com.soldarix.modbus.MDXXKVR.TestData td = new com.soldarix.modbus.MDXXKVR.TestData(deviceInfo.getModel(), deviceInfo.getSerial());
            td.setTestNumber(c++);
            td.setDate(generateRandomDates());
            td.setMode(0);
            ResultDAI dai = new ResultDAI();
            dai.setTimeA(30);
            dai.setTimeB(60);
            // These DAI and PI results are placeholders. They are overwritten from the measured
            // ohms after the loop.
            dai.setResult(1);
            td.setDAI(dai);
            ResultPI pi = new ResultPI();
            pi.setTimeA(1);
            pi.setTimeB(10);
            pi.setResult(3);
            td.setPI(pi);
            // Resistance starts at 1.24e9. Up to elapsed 200 (40 steps) it grows by a step that
            // shrinks by 1.1 each time. With a first step of about 1.68e7, the total rise is
            // 1.68e7 * 11 * (1 - 1.1^-40) ≈ 1.81e8, so the curve flattens near 1.42e9. After that
            // only ±2200 of noise is added.
            double oh = 1240000000,
                   minOhms = 16800000;
            double increase = minOhms + (double)(1100 * random.nextInt(3));

            for(int j = 5; j < 605; j+=5) {
                Measure ms = new Measure();
                ms.setElapsed(j);
                ms.setVolts(4948 + random.nextInt(3));
                if(j < 201) {
                    oh += increase;
                    increase /= 1.1;
                }
                ms.setOhms(oh + 1100 * (double)random.nextInt(3));
                // Amps follow Ohm's law from the noisy values, for example 4949 / 1.3e9 ≈ 3.8e-6.
                ms.setAmps(ms.getVolts() / ms.getOhms());
                td.addMeasure(ms);
            }
            // addMeasure drops the measure at elapsed 5, so 119 are kept (elapsed 10 to 600): index
            // 4 is elapsed 30, index 10 is elapsed 60 and index 118 is elapsed 600.
            td.getDAI().setResult(td.getMeasureAt(10).getOhms() / td.getMeasureAt(4).getOhms());
            td.getPI().setResult(td.getMeasureAt(118).getOhms() / td.getMeasureAt(10).getOhms());
            db.save(td);
        }
        db.close();
    }

    private void md10kvx(DeviceInfo deviceInfo) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HHmm", Locale.getDefault());
        int c = random.nextInt(5000);
        com.soldarix.bluelogg.devices.MDXXKVx.Database db = new com.soldarix.bluelogg.devices.MDXXKVx.Database((Activity) context);
        for(int i = 0; i < 2; i++) {
            // The same db object is reused for both tests, so it is cleared before each one is
            // filled and saved.
            db.clear();
            db.setModel(deviceInfo.getModel());
            db.setSerial(deviceInfo.getSerial());
            db.setTestNum(c++ + "");
            db.setTestDate(sdf.format(generateRandomDates()));
            double oh = 1240000000,
                   minOhms = 16800000;
            double increase = minOhms + (double)(1100 * random.nextInt(3));
            // This loop starts at 10, so it adds 119 measures (elapsed 10 to 600). In the order
            // added, index 4 is elapsed 30, index 10 is elapsed 60, and index 118 is the last one.
            // A shorter range makes get(118) fail.
            for(int j = 10; j < 605; j+=5) {
                com.soldarix.modbus.MDXXKVx.Measure ms = new com.soldarix.modbus.MDXXKVx.Measure();
                ms.setElapsed(j);
                ms.setVolts(4948 + random.nextInt(3));
                if(j < 201) {
                    oh += increase;
                    increase /= 1.1;
                }
                ms.setOhms(oh + 1100 * (double)random.nextInt(3));
                ms.setAmps(ms.getVolts() / ms.getOhms());
                db.addResults(ms);
            }
            String dai = NumberParser.getIndexAsString(
                         db.getResultsAsMeasures().get(10).getOhms() /
                         db.getResultsAsMeasures().get(4).getOhms()
            );
            db.setDAI(dai);
            String pi = NumberParser.getIndexAsString(
                        db.getResultsAsMeasures().get(118).getOhms() /
                        db.getResultsAsMeasures().get(10).getOhms()
            );
            db.setPI(pi);
            db.Save();
        }
        db.close();
    }

    private void mpkxxx(DeviceInfo deviceInfo) {
        int c = random.nextInt(5000);
        com.soldarix.bluelogg.devices.MPK257.Database db = new com.soldarix.bluelogg.devices.MPK257.Database(context, deviceInfo.getModel(), deviceInfo.getSerial());
        for(int i1 = 0; i1 < 2; i1++) {
            com.soldarix.bluelogg.devices.MPK257.Database.ObjectData od = db.getNewObjectData();
            od.setName("Obj " + od.getId());
            db.addObject(od.getName(), deviceInfo.getModel(), deviceInfo.getSerial());
            for(int i2 = 0; i2 < 2; i2++) {
                /*
                 * Adiciona uma medição para um objeto
                 */
                com.soldarix.modbus.MPK257.TestData td = new com.soldarix.modbus.MPK257.TestData(deviceInfo.getModel(), deviceInfo.getSerial());
                // c stays below about 5010, so the cast to short keeps the value.
                td.setTestNumber((short) c++);
                td.setDate(generateRandomDates());
                com.soldarix.modbus.MPK257.Device setup = new com.soldarix.modbus.MPK257.Device();
                setup.setTempUnity(0);
                setup.setTempRange(0);
                setup.setMetalType(random.nextInt(9));
                setup.setTestMode(random.nextInt(3));
                td.setSetup(setup);
                // The test has to be stored first, because its returned id is what the
                // measurements below attach to.
                int testId = db.addTestData(od.getId(), td);

                double oh = 0.00124,
                       increase = 0.000005;

                for(int j = 5; j < 125; j+=5) {
                    com.soldarix.modbus.MPK257.Measurement ms = new com.soldarix.modbus.MPK257.Measurement();
                    short currentRange = 4;
                    ms.setElapsedTime((short) j);
                    ms.setCurrentRange(currentRange);
                    ms.setResistance(oh + (increase * random.nextInt(3)));
                    // Only MPK257 measurements carry compensated resistance, temperature and the
                    // compensation flag.
                    if(deviceInfo.getId() == 257) {
                        ms.setResistanceCompensated(0.001116 + (increase * random.nextInt(3)));
                        ms.setTemperature(27.3f);
                        ms.setCompensationEnabled(true);
                    }
                    ms.setStatus(0);
                    ms.setCurrent(5.02);
                    db.addMeasurement(testId, ms);
                }
            }
        }
        db.close();
    }

    private void mpkxx5r(DeviceInfo deviceInfo) {
        int c = random.nextInt(5000);
        com.soldarix.bluelogg.devices.MPKXX5R.Database db = new com.soldarix.bluelogg.devices.MPKXX5R.Database(context, deviceInfo.getModel(), deviceInfo.getSerial());
        for(int i = 0; i < 2; i++) {
            RecordData recordData = new RecordData();
            recordData.setRecordName("REC " + (i + 1));
            recordData.setDeviceId(deviceInfo.getId());
            recordData.setDeviceModel(deviceInfo.getModel());
            recordData.setDeviceSerial(deviceInfo.getSerial());
            recordData.setDeviceVersionPreffix(1);
            recordData.setDeviceHardware(10);
            recordData.setDeviceFirmware(20);
            recordData.setBsgEnabled(true);
            // The record date and each test date are drawn separately, so they usually differ.
            recordData.setDate(generateRandomDates());

            // MPK105R records hold three tests each, other models two.
            int recordTestLimit = deviceInfo.getId() == 105 ? 3 : 2;
            for(int j = 0; j < recordTestLimit; j++) {
                com.soldarix.modbus.MPKXX5R.TestData tData = new com.soldarix.modbus.MPKXX5R.TestData();
                tData.setTestNumber((short) c++);
                tData.setDate(generateRandomDates());
                tData.setMode(0);
                tData.setBsgEnabled(true);
                double oh = 0.00124;
                double increase = 0.000005;

                for(int k = 5; k < 125; k+=5) {
                    com.soldarix.modbus.MPKXX5R.Measurement ms = new com.soldarix.modbus.MPKXX5R.Measurement();
                    ms.setElapsed(k);
                    ms.setOhm(oh + (increase * random.nextInt(3)));
                    ms.setAmp(44.0176);
                    ms.setClampAmp(6.0024);
                    ms.setStatus(0);
                    tData.addMeasurement(ms);
                }
                recordData.addTestData(tData);
            }
            db.saveOrUpdate(recordData);
        }
        db.close();
    }

    private void mtd20kwr(DeviceInfo deviceInfo) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy hh:mm", Locale.US);
        int c = random.nextInt(5000);
        com.soldarix.bluelogg.devices.MTD20KWR.Database db = new com.soldarix.bluelogg.devices.MTD20KWR.Database((Activity) context, deviceInfo.getModel());
        db.setEquipmentModel(deviceInfo.getModel(), deviceInfo.getSerial());
        db.createFolder();
        db.createCompanyFile();
        db.createSitesFile();

        for(int i = 1; i < 3; i++) {
            String siteName = "Test Site " + i;
            db.addSite(siteName, "Contact Person Name", "Test Site Address", "Test Site City", "Test Site State", "ZipCode", "+5 111 555-5251", "+5 111 555-5252");
            db.New(siteName, "John", generateRandomDates());
            db.Save();

            // Medição para determinação da resistência de terra
            db.addTestObject("Measure Point 1");
            // Each group must call addNewMeasuredValues first, because the setters act on whatever
            // getLastMeasuredValues returns. addTestResult then stores that entry.
            db.addNewMeasuredValues(c++);
            // The measurement dates use mLastDate, not the date passed to New, so they fall on the
            // day before the dates handed out by generateRandomDates.
            db.getLastMeasuredValues().setTestDate(sdf.format(mLastDate));
            db.getLastMeasuredValues().setMode(0);
            db.getLastMeasuredValues().setTestType(context.getString(R.string.earth_resistance));
            db.getLastMeasuredValues().setVoltage("20 V");
            db.getLastMeasuredValues().setResult("10.09 kΩ");
            db.addTestResult(db.getLastMeasuredValues());

            // Repetição
            db.addNewMeasuredValues(c++);
            db.getLastMeasuredValues().setTestDate(sdf.format(mLastDate));
            db.getLastMeasuredValues().setMode(0);
            db.getLastMeasuredValues().setTestType(context.getString(R.string.earth_resistance));
            db.getLastMeasuredValues().setVoltage("20 V");
            db.getLastMeasuredValues().setResult("9.99 kΩ");
            db.addTestResult(db.getLastMeasuredValues());

            // Outra medição para determinação da resistência de terra, para outro objeto teste
            db.addTestObject("Measure Point 2");
            db.addNewMeasuredValues(c++);
            db.getLastMeasuredValues().setTestDate(sdf.format(mLastDate));
            db.getLastMeasuredValues().setMode(0);
            db.getLastMeasuredValues().setTestType(context.getString(R.string.earth_resistance));
            db.getLastMeasuredValues().setVoltage("20 V");
            db.getLastMeasuredValues().setResult("10.29 kΩ");
            db.addTestResult(db.getLastMeasuredValues());

            // Medição para determinação da resistividade do solo
            db.addNewMeasuredValues(c++);
            db.getLastMeasuredValues().setTestDate(sdf.format(mLastDate));
            db.getLastMeasuredValues().setMode(1);
            db.getLastMeasuredValues().setTestType(context.getString(R.string.soil_resistivity));
            db.getLastMeasuredValues().setVoltage("20 V");
            db.getLastMeasuredValues().setResult("10.39 kΩ");
            db.getLastMeasuredValues().setRho("> 50 kΩ.m");
            db.getLastMeasuredValues().setDistance("1 m");
            db.getLastMeasuredValues().setRodDeep("0.25 m");
            db.addTestResult(db.getLastMeasuredValues());

            // Repetição
            db.addNewMeasuredValues(c++);
            db.getLastMeasuredValues().setTestDate(sdf.format(mLastDate));
            db.getLastMeasuredValues().setMode(1);
            db.getLastMeasuredValues().setTestType(context.getString(R.string.soil_resistivity));
            db.getLastMeasuredValues().setVoltage("20 V");
            db.getLastMeasuredValues().setResult("9.99 kΩ");
            db.getLastMeasuredValues().setRho("> 50 kΩ.m");
            db.getLastMeasuredValues().setDistance("16 m");
            db.getLastMeasuredValues().setRodDeep("0.25 m");
            db.addTestResult(db.getLastMeasuredValues());

            // Outra medição para determinação da resistividade do solo
            db.addNewMeasuredValues(c++);
            db.getLastMeasuredValues().setTestDate(sdf.format(mLastDate));
            db.getLastMeasuredValues().setMode(1);
            db.getLastMeasuredValues().setTestType(context.getString(R.string.soil_resistivity));
            db.getLastMeasuredValues().setVoltage("20 V");
            db.getLastMeasuredValues().setResult("10.19 Ω");
            db.getLastMeasuredValues().setRho("2.05 kΩ.m");
            db.getLastMeasuredValues().setDistance("32 m");
            db.getLastMeasuredValues().setRodDeep("0.25 m");
            db.addTestResult(db.getLastMeasuredValues());
        }
    }

    /**
     * Cria dois locais de teste, cada um com dois pontos de medição e duas medições por ponto.
     * @param deviceInfo : Device a ser atribuido a database
     */
    private void tm25x(DeviceInfo deviceInfo) {
        // No locale is given, so this uses the device's default locale.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        int c = random.nextInt(5000);
        String equipModel = deviceInfo.getModel();
        com.soldarix.bluelogg.devices.TM25R.Database db = new com.soldarix.bluelogg.devices.TM25R.Database((Activity) context, equipModel, deviceInfo.getSerial());
        db.createFolder();
        for(int i = 1; i < 3; i++) {
            String siteName = "Test Site " + i;
            db.addSite(siteName, "Contact Person Name", "Test Site Address", "Test Site City", "Test Site State", "ZipCode", "+5 111 555-5251", "+5 111 555-5252");
            // getSiteDetails must return at least seven entries in the order they were passed to
            // addSite after the name: contact, address, city, state, zip code, phone and fax.
            String[] siteDetails = db.getSiteDetails(siteName);
            com.soldarix.modbus.TM25R.TestData td = new com.soldarix.modbus.TM25R.TestData();
            td.setModel(deviceInfo.getModel());
            td.setSerial(deviceInfo.getSerial());
            td.setSiteName(siteName);
            td.setSiteContact(siteDetails[0]);
            td.setSiteAddress(siteDetails[1]);
            td.setSiteCity(siteDetails[2]);
            td.setSiteState(siteDetails[3]);
            td.setSiteZipCode(siteDetails[4]);
            td.setSitePhone(siteDetails[5]);
            td.setSiteFax(siteDetails[6]);
            // The same builder serves TM25R and TM25t, and only id 26 is saved as TM25t.
            boolean isTm25t = deviceInfo.getId() == 26;
            // The test data is saved again after each added measurement, each time with a newly
            // drawn date.
            db.save(td, isTm25t, generateRandomDates());

            td.addObject("Measure Point 1");
            db.addTestObject(td);
            // Primeira medição do ponto
            com.soldarix.modbus.TM25R.Measurement ms = new com.soldarix.modbus.TM25R.Measurement();
            ms.setTestNumber((c++) + "");
            ms.setDate(sdf.format(mLastDate));
            ms.setResistance("221.5 Ω");
            ms.setResistanceCompensated("- - -");
            ms.setCapacitance("- - -");
            ms.setInductance("- - -");
            td.getObject().addMeasurement(ms);
            db.save(td, isTm25t, generateRandomDates());
            // Repetição
            ms = new com.soldarix.modbus.TM25R.Measurement();
            ms.setTestNumber((c++) + "");
            ms.setDate(sdf.format(mLastDate));
            ms.setResistance("224.5 Ω");
            ms.setResistanceCompensated("- - -");
            ms.setCapacitance("- - -");
            ms.setInductance("- - -");
            td.getObject().addMeasurement(ms);
            db.save(td, isTm25t, generateRandomDates());

            td.addObject("Measure Point 2");
            db.addTestObject(td);
            // Primeira medição do ponto
            ms = new com.soldarix.modbus.TM25R.Measurement();
            ms.setTestNumber((c++) + "");
            ms.setDate(sdf.format(mLastDate));
            ms.setResistance("219.5 Ω");
            ms.setResistanceCompensated("65.9 Ω");
            ms.setCapacitance("2086 nF");
            ms.setInductance("19 µH");
            td.getObject().addMeasurement(ms);
            db.save(td, isTm25t, generateRandomDates());
            // Repetição
            ms = new com.soldarix.modbus.TM25R.Measurement();
            ms.setTestNumber((c++) + "");
            ms.setDate(sdf.format(mLastDate));
            ms.setResistance("222.5 Ω");
            ms.setResistanceCompensated("66.8 Ω");
            ms.setCapacitance("2122 nF");
            ms.setInductance("19 µH");
            td.getObject().addMeasurement(ms);
            db.save(td, isTm25t, generateRandomDates());
        }
    }

    private void em40xx(DeviceInfo deviceInfo) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy hh:mm", Locale.US);
        int c = random.nextInt(5000);
        String equipModel = deviceInfo.getModel();

        com.soldarix.bluelogg.devices.EM40XX.Database db = new com.soldarix.bluelogg.devices.EM40XX.Database((Activity) context, equipModel);
        db.setEquipmentModel(deviceInfo.getModel(), deviceInfo.getSerial());
        db.createFolder();
        db.createCompanyFile();
        db.createSitesFile();

        for(int i = 1; i < 3; i++) {
            String siteName = "Test Site " + i;
            db.addSite(siteName, "Contact Person Name", "Test Site Address", "Test Site City", "Test Site State", "ZipCode", "+5 111 555-5251", "+5 111 555-5252");
            db.New(siteName, "John", generateRandomDates());
            db.Save();

            // Medição para determinação da resistência de terra
            char decimal = (new DecimalFormatSymbols()).getDecimalSeparator();
            db.addTestObject("Measure Point 1");
            db.addNewMeasuredValues(c++);
            db.getLastMeasuredValues().setTestDate(sdf.format(mLastDate));
            db.getLastMeasuredValues().setTestType(context.getString(R.string.earth_resistance));
            db.getLastMeasuredValues().setFrequency("270 Hz");
            db.getLastMeasuredValues().setVoltage("20 V");
            db.getLastMeasuredValues().setResult( "18" + decimal + "6 Ω");
            db.addTestResult(db.getLastMeasuredValues());

            // Repetição
            db.addNewMeasuredValues(c++);
            db.getLastMeasuredValues().setTestDate(sdf.format(mLastDate));
            db.getLastMeasuredValues().setTestType(context.getString(R.string.earth_resistance));
            db.getLastMeasuredValues().setFrequency("570 Hz");
            db.getLastMeasuredValues().setVoltage("20 V");
            db.getLastMeasuredValues().setResult( "18" + decimal + "5 Ω");
            db.addTestResult(db.getLastMeasuredValues());

            db.addNewMeasuredValues(c++);
            db.getLastMeasuredValues().setTestDate(sdf.format(mLastDate));
            db.getLastMeasuredValues().setTestType(context.getString(R.string.earth_resistance));
            db.getLastMeasuredValues().setFrequency("870 Hz");
            db.getLastMeasuredValues().setVoltage("20 V");
            db.getLastMeasuredValues().setResult( "18" + decimal + "3 Ω");
            db.addTestResult(db.getLastMeasuredValues());

            db.addNewMeasuredValues(c++);
            db.getLastMeasuredValues().setTestDate(sdf.format(mLastDate));
            db.getLastMeasuredValues().setTestType(context.getString(R.string.earth_resistance));
            db.getLastMeasuredValues().setFrequency("1170 Hz");
            db.getLastMeasuredValues().setVoltage("20 V");
            db.getLastMeasuredValues().setResult( "18" + decimal + "4 Ω");
            db.addTestResult(db.getLastMeasuredValues());

            db.addNewMeasuredValues(c++);
            db.getLastMeasuredValues().setTestDate(sdf.format(mLastDate));
            db.getLastMeasuredValues().setTestType(context.getString(R.string.earth_resistance));
            db.getLastMeasuredValues().setFrequency("1470 Hz");
            db.getLastMeasuredValues().setVoltage("20 V");
            db.getLastMeasuredValues().setResult( "18" + decimal + "8 Ω");
            db.addTestResult(db.getLastMeasuredValues());

            db.addNewMeasuredValues(c++);
            db.getLastMeasuredValues().setTestDate(sdf.format(mLastDate));
            db.getLastMeasuredValues().setTestType(context.getString(R.string.earth_resistance));
            // The SCAN entry carries one result per frequency used above (270 to 1470 Hz), plus an
            // overall result.
            db.getLastMeasuredValues().setFrequency("SCAN");
            db.getLastMeasuredValues().setVoltage("20 V");
            db.getLastMeasuredValues().setResult( "18" + decimal + "8 Ω");
            db.getLastMeasuredValues().setResult270Hz( "18" + decimal + "2 Ω");
            db.getLastMeasuredValues().setResult570Hz( "18" + decimal + "5 Ω");
            db.getLastMeasuredValues().setResult870Hz( "18" + decimal + "4 Ω");
            db.getLastMeasuredValues().setResult1170Hz("18" + decimal + "5 Ω");
            db.getLastMeasuredValues().setResult1470Hz("18" + decimal + "7 Ω");
            db.addTestResult(db.getLastMeasuredValues());

            // Medição para determinação da resistividade do solo
            db.addTestObject("Measure Point 2");
            db.addNewMeasuredValues(c++);
            db.getLastMeasuredValues().setTestDate(sdf.format(mLastDate));
            db.getLastMeasuredValues().setTestType(context.getString(R.string.soil_resistivity));
            db.getLastMeasuredValues().setFrequency("270 Hz");
            db.getLastMeasuredValues().setVoltage("20 V");
            db.getLastMeasuredValues().setDistance("Rx");
            db.getLastMeasuredValues().setResult("18" + decimal + "16 kΩ");
            db.addTestResult(db.getLastMeasuredValues());

            // Repetição
            db.addNewMeasuredValues(c++);
            db.getLastMeasuredValues().setTestDate(sdf.format(mLastDate));
            db.getLastMeasuredValues().setTestType(context.getString(R.string.soil_resistivity));
            db.getLastMeasuredValues().setFrequency("270 Hz");
            db.getLastMeasuredValues().setVoltage("20 V");
            db.getLastMeasuredValues().setDistance("1 m");
            db.getLastMeasuredValues().setResult("18" + decimal + "21 kΩ.m");
            db.addTestResult(db.getLastMeasuredValues());

            db.addNewMeasuredValues(c++);
            db.getLastMeasuredValues().setTestDate(sdf.format(mLastDate));
            db.getLastMeasuredValues().setTestType(context.getString(R.string.soil_resistivity));
            db.getLastMeasuredValues().setFrequency("270 Hz");
            db.getLastMeasuredValues().setVoltage("20 V");
            db.getLastMeasuredValues().setDistance("16 m");
            db.getLastMeasuredValues().setResult("18" + decimal + "16 kΩ.m");
            db.addTestResult(db.getLastMeasuredValues());

            db.addNewMeasuredValues(c++);
            db.getLastMeasuredValues().setTestDate(sdf.format(mLastDate));
            db.getLastMeasuredValues().setTestType(context.getString(R.string.soil_resistivity));
            db.getLastMeasuredValues().setFrequency("270 Hz");
            db.getLastMeasuredValues().setVoltage("20 V");
            db.getLastMeasuredValues().setDistance("32 m");
            db.getLastMeasuredValues().setResult("18" + decimal + "13 kΩ.m");
            db.addTestResult(db.getLastMeasuredValues());
        }
    }
}
