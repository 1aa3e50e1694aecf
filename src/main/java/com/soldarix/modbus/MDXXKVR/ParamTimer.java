package com.soldarix.modbus.MDXXKVR;

import com.soldarix.modbus.NumberParser;
import com.soldarix.modbus.common.ResultDAI;
import com.soldarix.modbus.common.ResultPI;

/**
 * Class ParamTimer.
 * Essa classe tem como intuito representar a parametrização do teste timer .
 * Possui dados para a manipulação dos parâmetros de seu teste, pois representa o Limite de resistência (LIM),
 * a tensão máxima (VMAX), o tempo de teste (TEST_TIME), o índice de polarização (PI), o índice de absorção dielétrica (DAI),
 * são as principais variáveis dessa classe.
 */
public class ParamTimer extends Params {

    /**
     * Variável de tensão máxima de teste.
     */
    private int MAX_VOLTAGE = 0;
    /**
     * Variável de tempo de teste.
     */
    private int TEST_TIME = 0;
    /**
     * Variável referente ao valor limite de resistência do teste
     */
    private double LIMIT_RESISTANCE = 0;
    /**
     * Variável que representa o índice de polarização do teste em um instante do teste.
     */
    private final ResultPI pi;
    /**
     * Variável onde é armazenado o valor do índice de absorção dielétrica do teste em um instante do teste.
     */
    private final ResultDAI dai;

    /**
     * Método de classe para o construtor padrão da classe, na qual inicializa as variáveis de índice PI e DAI da aplicação
     */
    public ParamTimer() {
        // pi and dai are created once and never replaced. setPI and setDAI copy values into them,
        // so references from getPI and getDAI stay current.
        pi = new ResultPI();
        dai = new ResultDAI();
    }

    /**
     * Método de classe que retorna a tensão máxima do teste.
     *
     * @return um número representando o máximo valor de tensão que deve ser aplicada durante o teste timer.
     */
    public int getMaxVolts() {
        return MAX_VOLTAGE;
    }

    /**
     * Método de classe que retorna uma String com o valor da tensão e a abreviação de sua
     * unidade (Volts) de máxima aplicada no testes.
     *
     * @return uma String com o valor da tensão máxima do teste.
     */
    public String getMaxVoltsAsString() {
        // The value is printed in plain volts without kV scaling, so 5000 gives "5000 V".
        return MAX_VOLTAGE + " V";
    }

    /**
     * Método de classe que atribui um valor referente ao valor de tensão máxima durante o teste.
     *
     * @param volts valor da tensão máxima durante o teste.
     */
    public void setMaxVolts(int volts) {
        MAX_VOLTAGE = volts;
    }

    /**
     * Método de classe que obtem um valor relacionado a resistência limite definida para o teste.
     *
     * @return um double representando a resistência limite do teste atual.
     */
    public double getLim() {
        return LIMIT_RESISTANCE;
    }

    /**
     * Método de classe que forma a String relativa a resistência limite com a sua unidade.
     *
     * @return uma String relativa a resistência limite do teste.
     */
    public String getLimAsString() {
        // The value is narrowed to float and truncated by formatMaxOhms, so 2.5e9 Ω prints as "2
        // GΩ".
        return formatMaxOhms((float) LIMIT_RESISTANCE);
    }

    /**
     * Método de classe que atribui o valor da resistência limite correspondente para o teste.
     *
     * @param R valor da resistência limite de teste
     */
    public void setLim(double R) {
        LIMIT_RESISTANCE = R;
    }

    /**
     * Método de classe que obtém o valor que corresponde ao tempo em que o teste irá ocorrer.
     *
     * @return um inteiro relacionado ao tempo que seria duração do teste.
     */
    public int getTime() {
        return TEST_TIME;
    }

    /**
     * Método de classe que cria uma String relacionada ao tempo em que o teste ira ocorrer.
     *
     * @return uma String do tempo do teste formatado.
     */
    public String getTimeAsString() {
        // TEST_TIME goes through the same formatter as a measure's elapsed time.
        return NumberParser.getTimeFormattedString(TEST_TIME);
    }

    /**
     * Método de classe que atribui o valor da duração do teste.
     *
     * @param time valor do tempo que o teste ira durar.
     */
    public void setTime(int time) {
        // There is no range check, so zero or negative durations are stored as given.
        this.TEST_TIME = time;
    }

    /**
     * Método de classe que obtem o índice de polarização relativo a algum instante do teste.
     *
     * @return um objeto ResultPI.
     */
    public ResultPI getPI() {
        // This returns the internal object itself, so changes made through it alter these
        // parameters.
        return pi;
    }

    /**
     * Método de classe que atribui o índice de polarização em um instante do teste
     *
     * @param pi objeto relacionado ao índice de polarização.
     */
    public void setPI(ResultPI pi) {
        // The three values are copied one by one and the argument object is not kept. A null
        // argument throws NullPointerException.
        this.pi.setResult(pi.getResult());
        this.pi.setTimeA(pi.getTimeA());
        this.pi.setTimeB(pi.getTimeB());
    }

    /**
     * Método de classe que obtem o index de absorção dielétrica relativo a algum instante do teste.
     *
     * @return um objeto ResultDAI.
     */
    public ResultDAI getDAI() {
        // This returns the internal object itself, so changes made through it alter these
        // parameters.
        return dai;
    }

    /**
     * Método de classe que atribui o index de absorção dielétrica em um instante do teste
     *
     * @param dai objeto relacionado ao index de absorção dielétrica.
     */
    public void setDAI(ResultDAI dai) {
        // As in setPI, values are copied into the final dai. A null argument throws
        // NullPointerException.
        this.dai.setResult(dai.getResult());
        this.dai.setTimeA(dai.getTimeA());
        this.dai.setTimeB(dai.getTimeB());
    }
}
