CREATE TABLE IF NOT EXISTS request_log (
	requestIP VARCHAR(64),
	serverIP VARCHAR(64),
	sessionID VARCHAR(255),
	startTime TIMESTAMP,
	method VARCHAR(16),
	path VARCHAR(2048),
	requestContentType VARCHAR(255),
	requestBody TEXT,
	duration BIGINT,
	responseStatus INTEGER,
	error TEXT
);
