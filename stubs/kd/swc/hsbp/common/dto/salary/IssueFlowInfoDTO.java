// Replacement of the salary base library: pay flow line of the salary structure JSON.
package kd.swc.hsbp.common.dto.salary;

import java.io.Serializable;

/**
 * Pay flow line of the salary structure JSON; fluent setters.
 */
public class IssueFlowInfoDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String payType;
    private String payAmount;
    private long payCurrencyId;
    private long payRollacrelId;
    private long beBankId;
    private String bankAccount;
    private String receiverName;

    public IssueFlowInfoDTO() {
    }

    public String getPayType() {
        return payType;
    }

    public IssueFlowInfoDTO setPayType(String payType) {
        this.payType = payType;
        return this;
    }

    public String getPayAmount() {
        return payAmount;
    }

    public IssueFlowInfoDTO setPayAmount(String payAmount) {
        this.payAmount = payAmount;
        return this;
    }

    public long getPayCurrencyId() {
        return payCurrencyId;
    }

    public IssueFlowInfoDTO setPayCurrencyId(long payCurrencyId) {
        this.payCurrencyId = payCurrencyId;
        return this;
    }

    public long getPayRollacrelId() {
        return payRollacrelId;
    }

    public IssueFlowInfoDTO setPayRollacrelId(long payRollacrelId) {
        this.payRollacrelId = payRollacrelId;
        return this;
    }

    public long getBeBankId() {
        return beBankId;
    }

    public IssueFlowInfoDTO setBeBankId(long beBankId) {
        this.beBankId = beBankId;
        return this;
    }

    public String getBankAccount() {
        return bankAccount;
    }

    public IssueFlowInfoDTO setBankAccount(String bankAccount) {
        this.bankAccount = bankAccount;
        return this;
    }

    public String getReceiverName() {
        return receiverName;
    }

    public IssueFlowInfoDTO setReceiverName(String receiverName) {
        this.receiverName = receiverName;
        return this;
    }
}
