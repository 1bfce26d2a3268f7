-- Balance table that db/BalanceTable and db/MysqlBalanceUpdater read and update.
CREATE TABLE IF NOT EXISTS vbClientBalance (
    cbAccountID       BIGINT NOT NULL PRIMARY KEY,
    cbBalance         DOUBLE NOT NULL DEFAULT 0,
    cbCreditLimit     DOUBLE NOT NULL DEFAULT 0,
    cbThresholdAmount DOUBLE NOT NULL DEFAULT 0
);
