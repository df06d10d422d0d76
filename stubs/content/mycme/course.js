function save(input) {
  var form = input.form, ids = [];
  form.querySelectorAll('input:checked').forEach(function (box) { ids.push(box.value); });
  location.href = 'tropo://module/#SaveAnswer?content_id=' + document.body.dataset.c + '&question_id=' + form.dataset.q +
    (input.type == 'checkbox' ? '&answer_ids=' + ids.join(',') : '&answer_id=' + input.value);
}
function SetFont(size, serif) { document.body.className = 'size' + size + (serif ? ' serif' : ''); }
function setCourseProgress(amount) { document.getElementById('progress').style.width = amount + '%'; }
