-- web / web-secret and app / app-secret; app has its own access-token validity of 600 seconds
INSERT INTO oauth_client_details (client_id, client_secret, scope, authorized_grant_types,
                                  web_server_redirect_uri, access_token_validity)
VALUES ('web', '$2a$10$wiBlTRgoJWR6WAK4BCJau.kEcBueD26K.7wthzGgUsQ945CQ6YTp2', 'all',
        'password,refresh_token,authorization_code,client_credentials', 'http://localhost:8081/callback', NULL),
       ('app', '$2a$10$nfM4omOTbVHqDjjtMYP6cuPElM9bH2mIOxTxt5TNg8cCR.Q2DfDDq', 'all',
        'password,refresh_token,authorization_code,client_credentials', 'http://localhost:8081/callback', 600);
