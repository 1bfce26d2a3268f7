/*
 * Packages one unit of work for the RedisCaller queue: the LeaseDTO to act on, an amount and a
 * RedisCallType that picks the action the worker runs. Every field can be changed later through
 * setters.
 */
package com.solnetro.balancemanager.lease;

public class RedisCallDTO {

    private double amount;
    private LeaseDTO leaseDTO;
    private RedisCallType type;

    /**
     * Always makes an UPDATE_BALANCE call. RedisCaller drops an update whose amount is zero, and
     * its shutDown relies on that to wake the worker with a null LeaseDTO.
     */
    public RedisCallDTO(LeaseDTO leaseDTO, double amount) {
        this.leaseDTO = leaseDTO;
        this.amount = amount;
        this.type = RedisCallType.UPDATE_BALANCE;
    }

    /**
     * Leaves amount at 0.0, which INSERT_BM_ID calls never read.
     */
    public RedisCallDTO(LeaseDTO leaseDTO, RedisCallType type) {
        this.leaseDTO = leaseDTO;
        this.type = type;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public LeaseDTO getLeaseDTO() {
        return leaseDTO;
    }

    public void setLeaseDTO(LeaseDTO leaseDTO) {
        this.leaseDTO = leaseDTO;
    }

    public RedisCallType getType() {
        return type;
    }

    public void setType(RedisCallType type) {
        this.type = type;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("RedisCall{");
        sb.append("\n\tamount=").append(amount);
        sb.append("\n\tleaseDTO=").append(leaseDTO);
        sb.append("\n\ttype=").append(type);
        sb.append("\n}");
        return sb.toString();
    }
}
