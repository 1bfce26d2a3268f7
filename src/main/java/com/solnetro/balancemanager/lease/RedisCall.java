/*
 * Pairs a LeaseDTO with a double amount in one mutable holder whose fields can be replaced after
 * construction.
 */
package com.solnetro.balancemanager.lease;

public class RedisCall
{
  private double    amount;
  private LeaseDTO  leaseDTO;
  
  /**
   * Neither argument is checked, so a null lease is stored as given.
   */
  public RedisCall(LeaseDTO leaseDTO, double amount)
  {
    this.leaseDTO = leaseDTO;
    this.amount   = amount;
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
  
  @Override
  public String toString()
  {
    // Puts each field on its own tab-indented line; a null lease prints as "null".
    final StringBuilder sb = new StringBuilder("RedisCall{");
    sb.append("\n\tamount=").append(amount);
    sb.append("\n\tleaseDTO=").append(leaseDTO);
    sb.append("\n}");
    return sb.toString();
  }
}
