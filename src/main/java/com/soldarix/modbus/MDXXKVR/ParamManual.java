package com.soldarix.modbus.MDXXKVR;

import com.soldarix.modbus.common.ResultDAI;
import com.soldarix.modbus.common.ResultPI;

/**
 * Class Param Manual. Essa classe tem como intuito representar a parametrização do teste manual.
 * Possui dados para a manipulação/obtenção dos parâmetros para o funcionamento deste tipo de teste:
 * O limite de resistência (LIM), a tensão máxima (VMAX), o índice de polarização (PI) e o índice de
 * absorção dielétrica (DAI), são as principais variáveis dessa classe.
 */
public class ParamManual extends Params {

    /**
     * Variável de tensão máxima de teste
     */
    private int MAX_VOLTAGE = 0;
    /**
     * Variável que representa o índice de polarização do teste.
     */
    private final ResultPI pi;
    /**
     * Variável onde é armazenado o valor do índice de absorção dielétrica do teste.
     */
    private final ResultDAI dai;
    /**
     * Variável referente ao valor limite de resistência do teste
     */
    private double LIMIT_RESISTANCE = 0;

    /**
     * Método de classe para o construtor da classe.
     * A classe inicializa as variáveis de índice de polarização e índice de absorção dielétrica de teste
     */
    public ParamManual() {
        // pi and dai are created once and never replaced. setPI and setDAI copy values into them,
        // so references taken from getPI or getDAI stay current.
        pi = new ResultPI();
        dai = new ResultDAI();
    }

    /**
     * Método de classe que obtém o valor da tensão máxima de teste.
     *
     * @return o valor da tensão máxima como um inteiro.
     */
    public int getMaxVolts() {
        return MAX_VOLTAGE;
    }

    /**
     * Método de classe que obtém o valor da tensão máxima de teste.
     *
     * @return uma String que representa o valor da tensão máxima.
     */
    public String getMaxVoltsAsString() {
        // The value is printed in plain volts without kV scaling, so 5000 gives "5000 V".
        return MAX_VOLTAGE + " V";
    }

    /**
     * Método de classe que ajusta a tensão máxima de teste para o valor passado por parâmetro.
     * @param volts valor da tensão para ser atribuída.
     */
    public void setMaxVolts(int volts) {
        this.MAX_VOLTAGE = volts;
    }

    /**
     * Método de classe que obtem o valor limite de resistência.
     *
     * @return o valor referente a resistência limite.
     */
    public double getLim() {
        return LIMIT_RESISTANCE;
    }

    /**
     * Método de classe que obtem o valor da resistência limite.
     *
     * @return uma String referente ao valor da resistência limite, agregada a sua unidade.
     */
    public String getLimAsString() {
        // Narrowing to float is enough because formatMaxOhms truncates to whole units. For
        // example, 2.5e9 Ω prints as "2 GΩ".
        return formatMaxOhms((float) LIMIT_RESISTANCE);
    }

    /**
     * Método de classe que ajusta a variável da resistência limite de teste para um valor específico.
     *
     * @param resistance um número representando valor de resistência.
     */
    public void setLim(double resistance) {
        this.LIMIT_RESISTANCE = resistance;
    }

    /**
     * Método de classe que obtem o valor referente ao índice de polarização de teste.
     *
     * @return o objeto índice de polarização referente ao teste atual.
     */
    public ResultPI getPI() {
        // This returns the internal object itself, so changes made through it alter these
        // parameters.
        return pi;
    }

    /**
     * Método de classe que atribuí o objeto do índice de polarização.
     * Neste método, o valor de cada variável do objeto Result PI é atribuído individualmente.
     *
     * @param pi o novo valor do índice de polarização.
     */
    public void setPI(ResultPI pi) {
        // The three values are copied one by one and the argument object itself is not kept. A
        // null argument throws NullPointerException.
        this.pi.setResult(pi.getResult());
        this.pi.setTimeA(pi.getTimeA());
        this.pi.setTimeB(pi.getTimeB());
    }

    /**
     * Método de classe que obtem o valor referente ao índice de absorção dielétrica de teste.
     *
     * @return o objeto index de absorção dielétrica referente ao teste atual.
     */
    public ResultDAI getDAI() {
        return dai;
    }

    /**
     * Método de classe que atribuí o objeto do índice de absorção dielétrica.
     * Neste método, o valor de cada variável do objeto Result DAI é atribuído individualmente.
     *
     * @param dai o novo valor do index de absorção dielétrica.
     */
    public void setDAI(ResultDAI dai) {
        // As in setPI, values are copied into the final dai, which is never replaced. A null
        // argument throws NullPointerException.
        this.dai.setResult(dai.getResult());
        this.dai.setTimeA(dai.getTimeA());
        this.dai.setTimeB(dai.getTimeB());
    }
}
