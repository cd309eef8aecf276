CREATE TABLE IF NOT EXISTS mc_jpd (
    jpd_id BIGINT PRIMARY KEY,
    url TEXT NOT NULL,
    legacy INT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS mc_replication (
    id BIGSERIAL PRIMARY KEY,
    source_jpd BIGINT NOT NULL REFERENCES mc_jpd (jpd_id),
    target_jpd BIGINT,
    url TEXT NOT NULL,
    repo_key TEXT NOT NULL,
    replication_type TEXT NOT NULL CHECK (replication_type IN ('PUSH', 'PULL')),
    enabled INT NOT NULL DEFAULT 1
);

CREATE TABLE IF NOT EXISTS mc_replication_job (
    replication_ref BIGINT NOT NULL REFERENCES mc_replication (id),
    started BIGINT,
    last_completed BIGINT,
    duration BIGINT,
    replication_size BIGINT,
    status TEXT,
    success_count INT,
    failed_count INT,
    transfer_rate INT,
    strategy TEXT
);
