{
  "meta": {"title": "Sign in"},
  "login": {"template_url": "signin.html"},
  "register": {"template_url": "registration.html"},
  "successful_logout": {"template_url": "signed_out.html"},
  "navbar": {"template_url": "navbar.html"}
}
