package com.soldarix.bluelogg.filesmanager.adapters;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.pdf.PdfDocument;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.soldarix.bluelogg.PermissionsManager;
import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.extended.Audio;
import com.soldarix.bluelogg.extended.GPS;
import com.soldarix.bluelogg.extended.Picture;
import com.soldarix.bluelogg.filesmanager.TestSummary;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base class for one meter model. The factory makes one instance per device id, and each instance
 * uses the Activity to show dialogs and to find the external cache directories.
 */
public abstract class DeviceAdapter {

  protected final Logger mLog = LoggerFactory.getLogger(getClass());

  protected final DevicesAdapterFactory mAdapterFactory;

  protected int mDeviceId;

  protected Activity mActivity;

  /**
   * Default format codes, used until setDateTimeFormats runs. The factory sends the same pair to
   * every adapter.
   */
  protected int mDateFormat = 0;

  protected int mTimeFormat = 4;

  protected Picture mPicture;

  protected Audio mAudio;

  protected PermissionsManager mPermissionsManager;

  protected GPS mGPS;

  /**
   * Locale.US is fixed so the digits and separators do not depend on the phone's language.
   * SimpleDateFormat keeps state while it formats, so use these shared instances from one thread
   * at a time.
   */
  protected final SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

  protected final SimpleDateFormat simpleTime = new SimpleDateFormat("HH:mm", Locale.US);

  /**
   * buffAdd turns this character into "." inside each value, so a value cannot split into two CSV
   * cells.
   */
  protected final String CVS_SEPARATOR = ",";

  protected final String CVS_END_LINE = "\r\n";

  /**
   * Pads the test number to five digits. For example, 42 gives "00042". Numbers above 99999 print
   * in full.
   */
  private final DecimalFormat testNf = new DecimalFormat("00000");

  /**
   * Unlike simpleDate, this uses the device's default locale. Two-digit year, then month, then
   * day.
   */
  private final SimpleDateFormat fileDf = new SimpleDateFormat("yyMMdd", Locale.getDefault());

  public DeviceAdapter(
      @NonNull Activity activity, int mDeviceId, DevicesAdapterFactory adapterFactory) {
    this.mActivity = activity;
    this.mDeviceId = mDeviceId;
    this.mAdapterFactory = adapterFactory;
  }

  //*****************************************************************************************
  public void setPermissionsManager(PermissionsManager permissionsManager) {
    this.mPermissionsManager = permissionsManager;
  }

  public int getDeviceId() {
    return mDeviceId;
  }

  //*****************************************************************************************
  public abstract List<TestSummary> getSummary(String filepath, String serial, String testNumber);

  public abstract boolean delete(TestSummary testSummary);

  public abstract int getPageCount(TestSummary testSummary);

  //*****************************************************************************************
  public boolean hasMaps() {
    return true;
  }

  //*****************************************************************************************
  public abstract void getTabView(FragmentActivity activity, ViewPager2 viewPager,
                                  @NonNull TabLayout tabView,
                                  TestSummary testSummary);

  /**
   * attach() needs the ViewPager2 to have its adapter set already; the library throws if it does
   * not. Tabs at position 3 or higher get no icon.
   */
  protected void tabMediatorAttach(@NonNull TabLayout tabLayout, @NonNull ViewPager2 viewPager) {
    TabLayoutMediator mediator = new TabLayoutMediator(tabLayout, viewPager,
        (tab, pos) -> {
          switch (pos) {
            case 0 -> tab.setIcon(R.drawable.ic_summary_black);
            case 1 -> tab.setIcon(R.drawable.ic_chart);
            case 2 -> tab.setIcon(R.drawable.ic_table_black);
          }
        });
    mediator.attach();
  }

  //*****************************************************************************************
  public abstract void showMap(TestSummary testSummary);

  //*****************************************************************************************
  public void setDateTimeFormats(int dateFormat, int timeFormat) {
    this.mDateFormat = dateFormat;
    this.mTimeFormat = timeFormat;
  }

  //*****************************************************************************************
  // Pictures
  //*****************************************************************************************
  public abstract void takePicture(TestSummary testSummary);

  //*****************************************************************************************
  // Audios
  //*****************************************************************************************

  public abstract void recordAudio(TestSummary testSummary);

  //*****************************************************************************************
  // GPS Location
  //*****************************************************************************************
  public abstract void getGPS(TestSummary testSummary, ImageButton ibtnGps);

  //*****************************************************************************************
  // Alert Dialog
  //*****************************************************************************************

  /**
   * Método que exibe uma caixa de diálogo de aviso caso não haja o posicionamento do celular.
   */
  protected final void uiShowAlert() {
    // Needs mActivity to still be alive when this is called.
    Dialog dialog = new Dialog(mActivity); // Criação do Dialog
    dialog.setContentView(R.layout.dialog_alert_white);

    // A transparent window lets the shape drawn by the layout show, instead of the default dialog
    // frame.
    if (dialog.getWindow() != null) {
      dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    // Carga dos views da interface
    TextView txvTitle = dialog.findViewById(R.id.ui_txv_title);
    TextView txvMessage = dialog.findViewById(R.id.ui_txv_message);
    ImageButton ibtnClose = dialog.findViewById(R.id.ui_ibtn_close_dialog);
    Button btnConfirm = dialog.findViewById(R.id.ui_btn_confirm);

    // Definição do título e da mensagem
    txvTitle.setText(R.string.warning);
    txvMessage.setText(R.string.gps_data_first);

    // Interação com o botão de fechar o diálogo
    ibtnClose.setOnClickListener(view -> dialog.dismiss());

    // Interação com o botão de ok do diálogo
    btnConfirm.setOnClickListener(view -> dialog.dismiss());

    dialog.show();
  }

  //*****************************************************************************************
  // Create Pages

  /**
   * Método que transfere informações para o objeto em memória, {@link PdfDocument}. Pode haver a
   * criação de várias páginas, sendo que o seu numero é obtido pelo método {@link #getPageCount(TestSummary
   * testSummary)} ou por outros métodos específicos para cada modelo de medidor.
   *
   * @param testSummary Dados das configurações das especificações do teste.
   * @param document    Documento ao qual os dados serão escritos
   */
  public abstract void createPages(TestSummary testSummary, PdfDocument document);

  //*****************************************************************************************

  /**
   * Método assesório usado na construção dos arquivos csv.
   *
   * @param sb   Stringbuild a ser construído
   * @param strs Strings e valores a serem incluídos no CSV separados por vírgula.
   */
  protected void buffAdd(StringBuffer sb, String... strs) {
    // A call with no values appends nothing, not even the line end. Otherwise every value is
    // followed by a separator, so each line ends with a trailing comma. For example, ("a", "1,5")
    // gives "a,1.5,\r\n". A null value throws.
    if (strs.length == 0) {
      return;
    }
    for (String s : strs) {
      s = s.replace(CVS_SEPARATOR, ".");
      sb.append(s).append(CVS_SEPARATOR);
    }
    sb.append(CVS_END_LINE);
  }

  //*****************************************************************************************
  // Exporting CSV and Proprietary format
  //*****************************************************************************************

  /**
   * Método implementado pelas classes de modelos de medidores específicos para exportar o teste
   * em csv.
   *
   * @param testSummary TestSummary id do teste completo
   * @return File arquivo csv pronto para ser enviado.
   */
  public abstract File exportCsv(TestSummary testSummary);

  /**
   * Método que retorna o diretório temporário dos arquivos csv gerados pelo método
   * {@link #exportCsv(TestSummary testSummary)}.
   *
   * @return retorna o diretório, ou null se não puder ser criado
   */
  @Nullable
  public File getCsvTemp() {
    // Returns the existing or newly created folder. It is null only when mkdir fails. Only one
    // level is created.
    File file = new File(mActivity.getExternalCacheDir(), "csv");
    return !file.exists() && !file.mkdir() ? null : file;
  }

  /**
   * Método que limpa o diretório de Arquivos csv a ele atribuídos.
   */
  public void clearCsvTemp() {
    File folder = getCsvTemp();
    if (folder == null) {
      return;
    }

    // listFiles() is null when the path is not a directory or cannot be read. The list is read a
    // second time below. Only plain files and empty subfolders are removed, because delete() fails
    // on a folder that still has files. Each result is ignored.
    if (folder.listFiles() != null) {
      File[] files = Objects.requireNonNull(folder.listFiles());
      for (File f : files) {
        //noinspection ResultOfMethodCallIgnored
        f.delete();
      }
    }
  }

  /**
   * The file name is date_time_model_serial.csv. The ":" in the time becomes "-" because ":" is
   * not allowed in file names on many file systems. A file with the same name is overwritten.
   * Returns null if the write fails.
   */
  protected File saveCsvFile(String csv, TestSummary testSummary) {
    String date = testSummary.getDateAsString();
    String time = testSummary.getTimeAsString().replace(":", "-");
    String model = testSummary.getModel();
    String serial = testSummary.getSerial();

    String name = date + "_" + time + "_" + model + "_" + serial + ".csv";

    File file = new File(getCsvTemp(), name);

    try (FileOutputStream fos = new FileOutputStream(file)) {
      // getBytes() with no argument uses the platform's default charset.
      fos.write(csv.getBytes());
      return file;
    } catch (Exception e) {
      mLog.error("exportCsv", e);
    }
    return null;
  }

  //*****************************************************************************************
  // Generate and manage File Names
  //*****************************************************************************************

  /**
   * Método implementado pelas classes de modelos de medidores específicos para exportar o teste
   * no formato proprietário.
   *
   * @param testSummary TestSummary id do teste completo
   * @return File arquivo de teste pronto para ser enviado.
   */
  public abstract File exportProprietaryFormat(TestSummary testSummary);

  /**
   * Método que retorna o diretório temporário dos arquivos gerados pelo método
   * {@link #exportProprietaryFormat(TestSummary testSummary)}.
   *
   * @return retorna o diretório, ou null se não puder ser criado
   */
  @Nullable
  public File getTestTemp() {
    File file = new File(mActivity.getExternalCacheDir(), "test");
    return !file.exists() && !file.mkdir() ? null : file;
  }

  /**
   * Método que limpa o diretório de Arquivos tests a ele atribuídos.
   */

  public void clearTestTemp() {
    File folder = getTestTemp();
    if (folder == null) {
      return;
    }

    if (folder.listFiles() != null) {
      File[] files = Objects.requireNonNull(folder.listFiles());
      for (File f : files) {
        //noinspection ResultOfMethodCallIgnored
        f.delete();
      }
    }
  }

  /**
   * Método que retorna o diretório {@link File} a ser usado para copiar os registros gravados no
   * SQLITE, criando-o caso não exista.
   *
   * @return File
   */
  @Nullable
  public File getDbTestTemp() {
    File file = new File(mActivity.getExternalCacheDir(), "dbtest");
    return !file.exists() && !file.mkdir() ? null : file;
  }

  /**
   * Método que limpa o diretório de Arquivos dbtest a ele atribuídos.
   */
  public void clearDbTestTemp() {
    File folder = getDbTestTemp();
    if (folder == null) {
      return;
    }

    if (folder.listFiles() != null) {
      File[] files = Objects.requireNonNull(folder.listFiles());
      for (File f : files) {
        //noinspection ResultOfMethodCallIgnored
        f.delete();
      }
    }
  }

  /**
   * Método que gera o nome do arquivo a ser exportado.
   *
   * @param summary {@link TestSummary}
   * @return String
   */
  public String generateFileName(TestSummary summary) {
    // For example, number 42 gives model_serial_00042_yyMMdd.test. Two tests with the same model,
    // serial, number and day get the same name.
    String date = fileDf.format(summary.getDate());
    String testNumber = testNf.format(summary.getNumber());
    return summary.getModel() + "_" + summary.getSerial() + "_" + testNumber + "_" + date + ".test";
  }

  /**
   * Método que gera o nome do arquivo de registros dbtest a ser exportado.
   *
   * @param summary {@link TestSummary}
   * @return String
   */

  public String generateFileDbName(TestSummary summary) {
    // This name has no date, so a later export with the same identifier replaces the earlier file.
    return summary.getModel() + "_" + summary.getSerial() + "_" + summary.getIdentifier() + ".dbtest";
  }

  //*****************************************************************************************
  // Conversions

  protected String[] split(String... string) {
    // First removes the "- - -" text, which can leave an empty entry. A value that contains spaces
    // is split on each space, and commas become dots only in those pieces. For example, "1,5 kV"
    // gives ["1.5", "kV"], but "12,3" stays "12,3". Two spaces in a row give an empty entry.
    List<String> list = new ArrayList<>();
    for (String str : string) {
      str = str.replace("- - -", "");
      if (str.contains(" ")) {
        String[] ss = str.split(" ");
        for (String sb : ss) {
          sb = sb.replace(",", ".");
          list.add(sb);
        }
      } else {
        list.add(str);
      }
    }

    String[] strs = new String[list.size()];
    list.toArray(strs);
    return strs;
  }

  // Helper to add XML elements (using the DOM framework)
  protected Element add(String tag, String value, Document doc) {
    Element elem = doc.createElement(tag);
    elem.appendChild(doc.createTextNode(value));
    return elem;
  }

  protected Element add(String tag, int value, Document doc) {
    // "" + value uses Java's own string conversion, which does not depend on the locale. For
    // example, 1e7 gives "1.0E7" and true gives "true".
    return add(tag, "" + value, doc);
  }

  protected Element add(String tag, boolean value, Document doc) {
    return add(tag, "" + value, doc);
  }

  protected Element add(String tag, double value, Document doc) {
    return add(tag, "" + value, doc);
  }

  /**
   * Reads "number unit" and scales by the first letter of the unit: k ×1e3, M ×1e6, G ×1e9. For
   * example, "1,5 kV" gives 1500.0. Any other unit, or an empty second token after two spaces,
   * returns the number unscaled. If the number cannot be parsed, the result is 0.0.
   */
  protected double stringToDouble(String string) {
    string = string.trim().replace(",", ".");
    String[] split = string.split(" ");
    double value;
    double mult = 1.0;
    try {
      value = Double.parseDouble(split[0]);
    } catch (Exception e) {
      return 0.0;
    }
    if (split.length > 1) {
      if (split[1].startsWith("k")) {
        mult = 1e3;
      } else if (split[1].startsWith("M")) {
        mult = 1e6;
      } else if (split[1].startsWith("G")) {
        mult = 1e9;
      } else {
        return value;
      }
      value = value * mult;
    }
    return value;
  }

  //*****************************************************************************************
}
